// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.metadata;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The user's dependency overrides, from {@code fabric_loader_dependencies.json} in the
 * config folder: per mod id, {@code depends} replaces the mod's depends, {@code +depends}
 * adds or replaces entries and {@code -depends} removes the ids it names.
 */
public final class DependencyOverrides {
  private final JsonObject overrides;

  public DependencyOverrides(Path configDir) throws IOException {
    Path file = configDir.resolve("fabric_loader_dependencies.json");
    JsonObject read =
        Files.isRegularFile(file)
            ? JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("overrides")
            : null;
    overrides = (read == null) ? new JsonObject() : read;
  }

  /** {@code depends} of mod {@code modId} with its overrides applied, as a new object. */
  public JsonObject apply(String modId, JsonObject depends) {
    JsonObject rules = overrides.getAsJsonObject(modId);
    if (rules == null) return depends;
    JsonObject result = (rules.has("depends") ? rules.getAsJsonObject("depends") : depends).deepCopy();
    if (rules.has("+depends")) {
      rules.getAsJsonObject("+depends").entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
    }
    if (rules.has("-depends")) rules.getAsJsonObject("-depends").keySet().forEach(result::remove);
    return result;
  }
}
