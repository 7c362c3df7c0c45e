// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.game;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The game that the loader runs: here, only the mods it supplies itself. */
public interface GameProvider {
  Collection<BuiltinMod> getBuiltinMods();

  /** A mod that the game supplies, with the files that hold it. */
  final class BuiltinMod {
    public final List<Path> paths;
    public final ModMetadata metadata;

    public BuiltinMod(List<Path> paths, ModMetadata metadata) {
      this.paths = paths;
      this.metadata = metadata;
    }
  }
}
