// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.metadata;

/** Overrides of mod versions; this stand-in reads none. */
public final class VersionOverrides {}
