// Stands in for Fabric Loader's class of this name.
package net.fabricmc.api;

/** The side the game runs on. */
public enum EnvType {
  CLIENT,
  SERVER
}
