// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.impl.game.GameProvider;

/**
 * The loader itself: here, only the game provider that discovery asks for builtin mods. Like
 * loader versions without a public {@code INSTANCE} field, the bridge creates it.
 */
public final class FabricLoaderImpl {
  private GameProvider gameProvider;

  private FabricLoaderImpl() {}

  public void setGameProvider(GameProvider gameProvider) {
    this.gameProvider = gameProvider;
  }

  public GameProvider getGameProvider() {
    return gameProvider;
  }
}
