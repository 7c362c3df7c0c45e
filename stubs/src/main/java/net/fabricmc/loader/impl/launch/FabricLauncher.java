// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.api.EnvType;

/** The launcher that started the loader: here, only the side it runs on. */
public interface FabricLauncher {
  EnvType getEnvironmentType();
}
