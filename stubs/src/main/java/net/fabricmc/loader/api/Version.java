// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.api;

/** A mod's version as written; the resolver reads it as a semantic version. */
public final class Version {
  private final String friendly;

  public Version(String friendly) {
    this.friendly = friendly;
  }

  public String getFriendlyString() {
    return friendly;
  }
}
