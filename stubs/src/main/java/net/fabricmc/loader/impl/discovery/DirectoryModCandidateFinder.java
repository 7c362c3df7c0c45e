// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Hands on every regular {@code *.jar} file directly in a folder, by name. */
public final class DirectoryModCandidateFinder implements ModCandidateFinder {
  private final Path dir;
  private final boolean requiresRemap;

  public DirectoryModCandidateFinder(Path dir, boolean requiresRemap) {
    this.dir = dir;
    this.requiresRemap = requiresRemap;
  }

  @Override
  public void findCandidates(ModCandidateConsumer out) throws IOException {
    if (Files.notExists(dir)) return;
    try (Stream<Path> files = Files.list(dir)) {
      files
          .filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".jar"))
          .sorted()
          .forEachOrdered(f -> out.accept(f, requiresRemap));
    }
  }
}
