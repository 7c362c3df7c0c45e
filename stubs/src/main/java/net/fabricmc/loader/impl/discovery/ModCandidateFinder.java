// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.nio.file.Path;

/** A source of mod files for discovery. */
public interface ModCandidateFinder {
  void findCandidates(ModCandidateConsumer out) throws IOException;

  /** Takes each mod file that a finder hands on. */
  interface ModCandidateConsumer {
    void accept(Path path, boolean requiresRemap);
  }
}
