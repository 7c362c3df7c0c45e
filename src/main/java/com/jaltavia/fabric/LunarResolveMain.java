package com.jaltavia.fabric;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point for the lunar-resolve bridge.
 *
 * <p>Reads a JSON request from stdin, runs Fabric Loader's discovery/resolution
 * pipeline against it, and prints a single {@value #PREFIX} line followed by the
 * JSON result. Exit 0 on success, 1 if the pipeline itself fails. A resolution
 * failure is reported in the payload rather than the exit code.
 *
 * <h3>Request</h3>
 *
 * <pre>{@code
 * { "modsDirectory": "<abs>", "minecraftVersion": "...",
 *   "loaderVersion": "...", "configDirectory": "<abs>, nullable",
 *   "excludePaths": [<abs path>, ...],
 *   "extraPaths": [<abs path>, ...] }
 * }</pre>
 *
 * <h3>Response payload</h3>
 *
 * <pre>{@code
 * { "selected": [ {path, id, version, provides[], nestLevel, builtin} ],
 *   "problems": [], "unjudged": [],
 *   "ambiguous": bool, "failed": bool }
 * }</pre>
 *
 * <p>On failure {@code selected} is empty, an empty {@code inactive} is added, and
 * {@code report} carries the resolution failure message.
 */
public final class LunarResolveMain {
  /**
   * The prefix lets the caller find the result line among any other stdout output.
   */
  private static final String PREFIX = "LUNAR_RESOLVE_RESULT ";

  private LunarResolveMain() {}

  public static void main(String[] args) {
    try {
      String request = readStdin();
      String response = run(request);

      // Write the result line straight to stdout's file descriptor in UTF-8.
      PrintStream protocol =
          new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
      protocol.println(PREFIX + response);
      protocol.flush();

      // The explicit exit ends the JVM even if other non-daemon threads are still running.
      System.exit(0);
    } catch (Throwable t) {
      System.err.println("[lunar-resolve] " + t);
      t.printStackTrace(System.err);
      System.exit(1);
    }
  }

  private static String readStdin() throws Exception {
    // Reads stdin to end of stream, so the caller must close its end for the request to be
    // processed.
    try (InputStream in = System.in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static String run(String request) throws Exception {
    String modsDirectory = Json.string(request, "modsDirectory");
    String minecraftVersion = Json.string(request, "minecraftVersion");
    String fabricLoaderVersion = Json.string(request, "loaderVersion");
    String configDirectory = Json.string(request, "configDirectory"); // nullable
    List<String> excludePaths = Json.strings(request, "excludePaths");
    List<String> extraPaths = Json.strings(request, "extraPaths");
    if (modsDirectory == null || minecraftVersion == null) {
      throw new IllegalArgumentException("modsDirectory and minecraftVersion are required");
    }

    Loader loader = new Loader();
    // Launcher and game provider are installed before the discoverer is built and discovery runs.
    loader.installLauncher();
    loader.installGameProvider(minecraftVersion, fabricLoaderVersion);
    Object discoverer =
        loader.newDiscoverer(loader.versionOverrides(), loader.dependencyOverrides(configDirectory));
    loader.addDirectoryFinder(discoverer, Paths.get(modsDirectory));
    List<Path> extraCandidates = new ArrayList<>();
    for (String extra : extraPaths) extraCandidates.add(Paths.get(extra));
    loader.addPathFinder(discoverer, extraCandidates);

    // Filled by discovery and passed on to resolution.
    Map<String, Set<Object>> allMods = new HashMap<>();
    try {
      List<Object> candidates = loader.discover(discoverer, allMods);

      // Drop the excluded paths (and what depends only on them) before resolving.
      if (!excludePaths.isEmpty()) candidates = loader.without(candidates, excludePaths);

      return Report.success(loader, loader.resolve(new ArrayList<>(candidates), allMods));
    } catch (Exception e) {
      Throwable failure = unwrap(e);
      // Only a resolution failure is reported as a result; anything else is rethrown.
      if (loader.isResolutionException(failure)) return Report.failure(describe(failure));
      // The original exception is rethrown, not the unwrapped one.
      throw e;
    }
  }

  /** The failure message, with the root cause appended when it has a message. */
  private static String describe(Throwable failure) {
    Throwable root = failure;
    while (root.getCause() != null) root = root.getCause();
    String message = failure.getMessage();
    // Failure "A" with root cause IOException "disk" gives "A (java.io.IOException: disk)". With
    // no cause, or a root without a message, the message stands alone.
    return (root == failure || root.getMessage() == null) ? message : message + " (" + root + ")";
  }

  /** Peels {@code InvocationTargetException} wrappers to reach the underlying failure. */
  private static Throwable unwrap(Throwable t) {
    Throwable cur = t;
    // Only wrappers whose class name contains InvocationTarget are peeled. Any other wrapper stops
    // the walk.
    while (cur.getCause() != null
        && cur.getClass().getName().contains("InvocationTarget")) {
      cur = cur.getCause();
    }
    return cur;
  }
}
