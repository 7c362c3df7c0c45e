// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.discovery;

/** Discovery or resolution could not settle on a set of mods. */
public class ModResolutionException extends Exception {
  public ModResolutionException(String message) {
    super(message);
  }

  public ModResolutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
