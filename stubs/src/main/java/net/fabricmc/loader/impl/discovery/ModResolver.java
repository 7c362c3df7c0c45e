// Stands in for Fabric Loader's class of this name.
package net.fabricmc.loader.impl.discovery;

import com.github.zafarkhaja.semver.Version;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.api.EnvType;

/**
 * Chooses the mods to load: every mod of nest level 0, then each nested mod whose parent is
 * chosen and whose id is not taken (the newest of one id), and checks every dependency.
 */
public final class ModResolver {
  private ModResolver() {}

  /** The chosen mods in candidate order; every broken rule is one line of the failure. */
  public static List<ModCandidateImpl> resolve(
      Collection<ModCandidateImpl> candidates,
      EnvType envType,
      Map<String, Set<ModCandidateImpl>> envDisabledMods)
      throws ModResolutionException {
    List<String> problems = new ArrayList<>();
    Map<String, ModCandidateImpl> chosen = new HashMap<>();
    for (ModCandidateImpl mod : candidates) {
      if (mod.getMinNestLevel() > 0) continue;
      ModCandidateImpl other = chosen.putIfAbsent(mod.getId(), mod);
      if (other != null) {
        problems.add("Mod " + mod.getId() + " is present twice: " + other.getPaths() + " and "
            + mod.getPaths());
      }
    }
    for (boolean added = true; added; ) {
      Map<String, ModCandidateImpl> newest = new LinkedHashMap<>();
      for (ModCandidateImpl mod : candidates) {
        if (chosen.containsKey(mod.getId())
            || Collections.disjoint(mod.getParentMods(), chosen.values())) continue;
        ModCandidateImpl best = newest.get(mod.getId());
        if (best == null || semver(mod).isHigherThan(semver(best))) newest.put(mod.getId(), mod);
      }
      chosen.putAll(newest);
      added = !newest.isEmpty();
    }
    List<ModCandidateImpl> selected = new ArrayList<>();
    for (ModCandidateImpl mod : candidates) if (chosen.get(mod.getId()) == mod) selected.add(mod);

    for (ModCandidateImpl mod : selected) {
      for (Map.Entry<String, List<String>> need : mod.depends.entrySet()) {
        List<String> present = new ArrayList<>();
        boolean met = false;
        for (ModCandidateImpl other : selected) {
          if (!other.getId().equals(need.getKey()) && !other.getProvides().contains(need.getKey())) {
            continue;
          }
          present.add(other.getId() + " " + other.getVersion().getFriendlyString());
          met |= satisfies(semver(other), need.getValue());
        }
        if (met) continue;
        String rule = "Mod " + mod.getId() + " " + mod.getVersion().getFriendlyString()
            + " requires " + need.getKey() + " " + String.join(" or ", need.getValue());
        if (!present.isEmpty()) {
          problems.add(rule + ", but only " + String.join(", ", present) + " is present");
        } else if (envDisabledMods.containsKey(need.getKey())) {
          problems.add(rule + ", which is disabled in the " + envType + " environment");
        } else {
          problems.add(rule + ", which is missing");
        }
      }
    }
    if (!problems.isEmpty()) throw new ModResolutionException(String.join("\n", problems));
    return selected;
  }

  private static Version semver(ModCandidateImpl mod) {
    return Version.parse(mod.getVersion().getFriendlyString(), false);
  }

  /** Whether one of the predicates holds: all of its space-separated parts. */
  private static boolean satisfies(Version version, List<String> predicates) {
    for (String predicate : predicates) {
      boolean all = true;
      for (String part : predicate.trim().split("\\s+")) all &= version.satisfies(part);
      if (all) return true;
    }
    return false;
  }
}
