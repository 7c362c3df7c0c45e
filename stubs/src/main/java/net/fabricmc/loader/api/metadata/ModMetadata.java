// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a mod says of itself. */
public interface ModMetadata {
  String getId();

  Version getVersion();
}
