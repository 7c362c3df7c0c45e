// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.discovery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.game.GameProvider;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.VersionOverrides;

/**
 * Finds the mods: the game's builtin mods, each jar the finders hand on that holds a
 * {@code fabric.mod.json}, and the jars nested in those, read in memory.
 */
public final class ModDiscoverer {
  private static final String METADATA = "fabric.mod.json";

  private final DependencyOverrides dependencyOverrides;
  private final List<ModCandidateFinder> finders = new ArrayList<>();

  ModDiscoverer(VersionOverrides versionOverrides, DependencyOverrides dependencyOverrides) {
    this.dependencyOverrides = dependencyOverrides;
  }

  public void addCandidateFinder(ModCandidateFinder finder) {
    finders.add(finder);
  }

  /**
   * The candidates for this environment, builtin mods first; those of the other environment
   * go into {@code envDisabledModsOut} by id.
   */
  public List<ModCandidateImpl> discoverMods(
      FabricLoaderImpl loader, Map<String, Set<ModCandidateImpl>> envDisabledModsOut)
      throws ModResolutionException, IOException {
    List<ModCandidateImpl> found = new ArrayList<>();
    for (GameProvider.BuiltinMod mod : loader.getGameProvider().getBuiltinMods()) {
      found.add(
          new ModCandidateImpl(mod.metadata.getId(), mod.metadata.getVersion(), List.of(), "*",
              Map.of(), mod.paths, null, 0, true));
    }
    List<Path> paths = new ArrayList<>();
    for (ModCandidateFinder finder : finders) finder.findCandidates((path, remap) -> paths.add(path));

    // The jars nested in each mod of one nest level, read level by level so that a mod
    // nested in several places is met first at its smallest nest level.
    Map<ModCandidateImpl, Map<String, byte[]>> level = new LinkedHashMap<>();
    for (Path path : paths) {
      ModCandidateImpl mod;
      try (ZipFile jar = new ZipFile(path.toFile())) {
        mod = candidate(entries(jar), List.of(path), path.toString(), 0, level);
      } catch (IOException | RuntimeException e) {
        throw new ModResolutionException("Error reading mod file " + path, e);
      }
      if (mod != null) found.add(mod);
    }
    Map<String, ModCandidateImpl> nested = new HashMap<>();
    while (!level.isEmpty()) {
      Map<ModCandidateImpl, Map<String, byte[]>> next = new LinkedHashMap<>();
      for (Map.Entry<ModCandidateImpl, Map<String, byte[]>> parent : level.entrySet()) {
        for (Map.Entry<String, byte[]> jar : parent.getValue().entrySet()) {
          ModCandidateImpl mod;
          try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar.getValue()))) {
            mod = candidate(entries(in), null, jar.getKey(), parent.getKey().getMinNestLevel() + 1, next);
          } catch (IOException | RuntimeException e) {
            throw new ModResolutionException(
                "Error reading " + jar.getKey() + " nested in mod " + parent.getKey().getId(), e);
          }
          if (mod == null) continue;
          ModCandidateImpl known =
              nested.putIfAbsent(mod.getId() + " " + mod.getVersion().getFriendlyString(), mod);
          if (known == null) {
            found.add(mod);
            known = mod;
          } else {
            next.remove(mod); // the same mod, read already
          }
          known.parents.add(parent.getKey());
        }
      }
      level = next;
    }

    EnvType env = FabricLauncherBase.getLauncher().getEnvironmentType();
    List<ModCandidateImpl> mods = new ArrayList<>();
    for (ModCandidateImpl mod : found) {
      if (mod.environment.equals("*") || mod.environment.equalsIgnoreCase(env.name())) mods.add(mod);
      else envDisabledModsOut.computeIfAbsent(mod.getId(), id -> new HashSet<>()).add(mod);
    }
    return mods;
  }

  /**
   * The mod that a jar's entries describe, or null when it has no {@code fabric.mod.json};
   * the jars it nests go into {@code nestedOut}.
   */
  private ModCandidateImpl candidate(
      Map<String, byte[]> entries, List<Path> paths, String localPath, int nestLevel,
      Map<ModCandidateImpl, Map<String, byte[]>> nestedOut) {
    byte[] metadata = entries.get(METADATA);
    if (metadata == null) return null;
    JsonObject json =
        JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
    String id = json.get("id").getAsString();
    JsonObject declared = json.has("depends") ? json.getAsJsonObject("depends") : new JsonObject();
    Map<String, List<String>> depends = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> need : dependencyOverrides.apply(id, declared).entrySet()) {
      depends.put(need.getKey(), strings(need.getValue()));
    }
    String environment = json.has("environment") ? json.get("environment").getAsString() : "*";
    ModCandidateImpl mod =
        new ModCandidateImpl(id, new Version(json.get("version").getAsString()),
            strings(json.get("provides")), environment, depends, paths, localPath, nestLevel, false);

    Map<String, byte[]> jars = new LinkedHashMap<>();
    if (json.has("jars")) {
      for (JsonElement jar : json.getAsJsonArray("jars")) {
        String file = jar.getAsJsonObject().get("file").getAsString();
        jars.put(file, entries.get(file));
      }
    }
    nestedOut.put(mod, jars);
    return mod;
  }

  /** A string or an array of strings; absent is empty. */
  private static List<String> strings(JsonElement value) {
    if (value != null && !value.isJsonArray()) return List.of(value.getAsString());
    List<String> strings = new ArrayList<>();
    if (value != null) value.getAsJsonArray().forEach(e -> strings.add(e.getAsString()));
    return strings;
  }

  /** The entries that discovery reads from a jar: its metadata and the jars inside it. */
  private static Map<String, byte[]> entries(ZipFile jar) throws IOException {
    Map<String, byte[]> entries = new HashMap<>();
    for (ZipEntry entry : Collections.list(jar.entries())) {
      if (read(entry)) entries.put(entry.getName(), jar.getInputStream(entry).readAllBytes());
    }
    return entries;
  }

  private static Map<String, byte[]> entries(ZipInputStream jar) throws IOException {
    Map<String, byte[]> entries = new HashMap<>();
    for (ZipEntry entry = jar.getNextEntry(); entry != null; entry = jar.getNextEntry()) {
      if (read(entry)) entries.put(entry.getName(), jar.readAllBytes());
    }
    return entries;
  }

  private static boolean read(ZipEntry entry) {
    return entry.getName().equals(METADATA) || entry.getName().endsWith(".jar");
  }
}
