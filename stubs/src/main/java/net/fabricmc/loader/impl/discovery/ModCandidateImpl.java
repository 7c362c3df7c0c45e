// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.discovery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.Version;

/** One mod found by discovery: a builtin mod, a mod jar, or a jar nested in other mods. */
public final class ModCandidateImpl {
  private final String id;
  private final Version version;
  private final List<String> provides;
  private final List<Path> paths;
  private final String localPath;
  private final int minNestLevel;
  private final boolean builtin;
  /** {@code *}, {@code client} or {@code server}. */
  final String environment;
  /** Mod id to the version predicates, one of which must hold. */
  final Map<String, List<String>> depends;
  final List<ModCandidateImpl> parents = new ArrayList<>();

  ModCandidateImpl(
      String id,
      Version version,
      List<String> provides,
      String environment,
      Map<String, List<String>> depends,
      List<Path> paths,
      String localPath,
      int minNestLevel,
      boolean builtin) {
    this.id = id;
    this.version = version;
    this.provides = provides;
    this.environment = environment;
    this.depends = depends;
    this.paths = paths;
    this.localPath = localPath;
    this.minNestLevel = minNestLevel;
    this.builtin = builtin;
  }

  public String getId() {
    return id;
  }

  public Version getVersion() {
    return version;
  }

  public Collection<String> getProvides() {
    return provides;
  }

  public boolean isBuiltin() {
    return builtin;
  }

  /** Whether the mod has files of its own; a nested mod has none. */
  public boolean hasPath() {
    return paths != null;
  }

  public List<Path> getPaths() {
    return paths;
  }

  /** The path within the parent jar, for a nested mod. */
  public String getLocalPath() {
    return localPath;
  }

  public Collection<ModCandidateImpl> getParentMods() {
    return parents;
  }

  public int getMinNestLevel() {
    return minNestLevel;
  }
}
