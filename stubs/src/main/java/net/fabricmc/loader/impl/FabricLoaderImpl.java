// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.impl.game.GameProvider;

/** The loader itself: here, only the game provider that discovery asks for builtin mods. */
public final class FabricLoaderImpl {
  public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

  private GameProvider gameProvider;

  public void setGameProvider(GameProvider gameProvider) {
    this.gameProvider = gameProvider;
  }

  public GameProvider getGameProvider() {
    return gameProvider;
  }
}
