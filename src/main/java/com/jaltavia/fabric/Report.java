package com.jaltavia.fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The JSON side of the result line: render what the pipeline produced, and the
 * empty report that stands in for a failure.
 */
final class Report {
  private Report() {}

  /** A successful selection, read back out of the loader. */
  static String success(Loader loader, List<Object> selected) throws Exception {
    List<String> candidates = new ArrayList<>();
    for (Object candidate : selected) {
      // The path is computed once per candidate and passed in.
      candidates.add(candidateJson(loader, candidate, loader.path(candidate)));
    }

    return Json.object(
        Arrays.asList(
            Json.field("selected", Json.array(candidates)),
            Json.field("problems", "[]"),
            Json.field("unjudged", "[]"),
            Json.field("ambiguous", "false"),
            Json.field("failed", "false")));
  }

  private static String candidateJson(Loader loader, Object candidate, String path) throws Exception {
    Collection<String> provides = loader.provides(candidate);
    List<String> provideJson = new ArrayList<>();
    // A null provides collection yields an empty array.
    if (provides != null) for (String provide : provides) provideJson.add(Json.quote(provide));

    return Json.object(
        Arrays.asList(
            Json.field("path", Json.quote(path)),
            Json.field("id", Json.quote(loader.id(candidate))),
            Json.field("version", Json.quote(loader.version(candidate))),
            Json.field("provides", Json.array(provideJson)),
            Json.field("nestLevel", String.valueOf(loader.nestLevel(candidate))),
            // builtin marks the game's builtin mods (minecraft / fabricloader).
            Json.field("builtin", String.valueOf(loader.builtinCandidate(candidate)))));
  }

  /** The report written when the loader's own judgement was a resolution failure. */
  static String failure(String report) {
    // Failure adds inactive and report, which success never writes. selected is always empty here.
    return Json.object(
        Arrays.asList(
            Json.field("selected", "[]"),
            Json.field("inactive", "[]"),
            Json.field("problems", "[]"),
            Json.field("unjudged", "[]"),
            Json.field("ambiguous", "false"),
            Json.field("failed", "true"),
            Json.field("report", Json.quote(report))));
  }
}
