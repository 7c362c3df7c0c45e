// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.metadata;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The metadata of a mod that the game provider supplies (minecraft, fabricloader). */
public final class BuiltinModMetadata implements ModMetadata {
  private final String id;
  private final Version version;

  private BuiltinModMetadata(String id, Version version) {
    this.id = id;
    this.version = version;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public Version getVersion() {
    return version;
  }

  /** Builds the metadata of one builtin mod. */
  public static final class Builder {
    private final BuiltinModMetadata metadata;

    public Builder(String id, String version) {
      metadata = new BuiltinModMetadata(id, new Version(version));
    }

    public ModMetadata build() {
      return metadata;
    }
  }
}
