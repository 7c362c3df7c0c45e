// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.launch;

/** Holds the launcher in use. */
public abstract class FabricLauncherBase {
  private static FabricLauncher launcher;

  /**
   * Replaces any launcher set before, unlike Fabric Loader, which throws on a second, different
   * one.
   */
  protected static void setLauncher(FabricLauncher launcher) {
    FabricLauncherBase.launcher = launcher;
  }

  public static FabricLauncher getLauncher() {
    return launcher;
  }
}
