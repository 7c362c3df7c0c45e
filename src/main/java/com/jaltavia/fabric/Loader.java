/*
 * Drives Fabric Loader's mod discovery and resolution through reflection and dynamic proxies, with
 * every class looked up through this class's own loader. A caller installs the stub launcher and
 * game provider first, then builds the overrides and the discoverer, adds finders, and calls
 * discover with a map that must later be passed unchanged to resolve. without can prune the
 * discovered list between those two calls. The loader instance found or created by instance() is
 * shared by installGameProvider and discover, and the remaining helpers read fields back out of
 * candidate objects for reporting.
 */
package com.jaltavia.fabric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Fabric pipeline: install a stub launcher and game provider, build the
 * {@code ModDiscoverer}, run {@code ModResolver}, and walk what was selected.
 *
 * <p>All access to the loader is reflective.
 */
final class Loader {
  /**
   * Prefixes joined with simple class names to reach loader implementation classes.
   */
  private static final String METADATA = "net.fabricmc.loader.impl.metadata.";
  private static final String DISCOVERY = "net.fabricmc.loader.impl.discovery.";

  /**
   * Type lookups and proxy creation both use this loader, so each proxy implements the interface
   * class that type() resolved.
   */
  private final ClassLoader classes = Loader.class.getClassLoader();

  Class<?> type(String name) throws ClassNotFoundException {
    // Passing true runs static initialisers as soon as a class is looked up.
    return Class.forName(name, true, classes);
  }

  /** Installs a stub launcher reporting the client environment. */
  void installLauncher() throws Exception {
    Class<?> launcherBase = type("net.fabricmc.loader.impl.launch.FabricLauncherBase");
    Class<?> launcherInterface = type("net.fabricmc.loader.impl.launch.FabricLauncher");
    // EnvType is only reachable by name, so the CLIENT constant is fetched through the raw enum
    // cast in asEnum.
    Object side = Enum.valueOf(asEnum(type("net.fabricmc.api.EnvType")), "CLIENT");

    Object stub =
        Proxy.newProxyInstance(
            classes, new Class<?>[] {launcherInterface}, new LauncherStub(side, classes));

    // setLauncher is static (invoked with a null receiver) and may be non-public, hence
    // setAccessible.
    Method setLauncher = launcherBase.getDeclaredMethod("setLauncher", launcherInterface);
    setLauncher.setAccessible(true);
    setLauncher.invoke(null, stub);
  }

  /**
   * The unchecked cast lets Enum.valueOf take a Class<?>; valueOf still throws at runtime if the
   * class is not an enum or lacks the constant.
   */
  @SuppressWarnings("unchecked")
  private static Class<Enum> asEnum(Class<?> type) {
    return (Class<Enum>) type;
  }

  Object versionOverrides() throws Exception {
    return type(METADATA + "VersionOverrides").getDeclaredConstructor().newInstance();
  }

  Object dependencyOverrides(String configDir) throws Exception {
    Class<?> type = type(METADATA + "DependencyOverrides");
    // With no config directory, a fixed directory under the system temp dir is used instead.
    Path path =
        (configDir == null)
            ? Paths.get(System.getProperty("java.io.tmpdir"), "lunar-resolve-empty-config")
            : Paths.get(configDir);
    return type.getDeclaredConstructor(Path.class).newInstance(path);
  }

  Object newDiscoverer(Object versionOverrides, Object dependencyOverrides) throws Exception {
    Constructor<?> ctor =
        type(DISCOVERY + "ModDiscoverer")
            .getDeclaredConstructor(
                type(METADATA + "VersionOverrides"), type(METADATA + "DependencyOverrides"));
    // The constructor is looked up by exact parameter types and may be non-public.
    ctor.setAccessible(true);
    return ctor.newInstance(versionOverrides, dependencyOverrides);
  }

  /** Adds the mods directory as a candidate finder. */
  void addDirectoryFinder(Object discoverer, Path modsDirectory) throws Exception {
    Object finder =
        type(DISCOVERY + "DirectoryModCandidateFinder")
            .getDeclaredConstructor(Path.class, boolean.class)
            .newInstance(modsDirectory, false);
    // getMethod on the runtime class finds only public methods, including inherited ones.
    Method add = discoverer.getClass().getMethod("addCandidateFinder", type(DISCOVERY + "ModCandidateFinder"));
    add.invoke(discoverer, finder);
  }

  /** Adds the given paths as a candidate finder that hands each one to the consumer. */
  void addPathFinder(Object discoverer, List<Path> candidates) throws Exception {
    // An empty list registers no finder at all.
    if (candidates.isEmpty()) return;
    Class<?> finderType = type(DISCOVERY + "ModCandidateFinder");
    Class<?> consumerType = type(DISCOVERY + "ModCandidateFinder$ModCandidateConsumer");
    Method accept = consumerType.getMethod("accept", Path.class, boolean.class);

    // The proxy answers findCandidates by feeding each path, in list order, to the consumer with
    // false; any other method gets a type default. The list is captured by reference and read only
    // when discovery calls findCandidates.
    Object finder =
        Proxy.newProxyInstance(
            classes,
            new Class<?>[] {finderType},
            (proxy, method, args) -> {
              if (!"findCandidates".equals(method.getName())) {
                return LauncherStub.defaultFor(method.getReturnType());
              }
              Object consumer = args[0];
              for (Path candidate : candidates) {
                accept.invoke(consumer, candidate, false);
              }
              return null;
            });

    Method addCandidateFinder = discoverer.getClass().getMethod("addCandidateFinder", finderType);
    addCandidateFinder.invoke(discoverer, finder);
  }

  /**
   * Installs a stub {@code GameProvider} on {@code FabricLoaderImpl}, supplying the
   * game version and the builtin {@code minecraft} / {@code fabricloader} mods.
   */
  void installGameProvider(String minecraftVersion, String fabricLoaderVersion) throws Exception {
    List<Object> builtinMods = new ArrayList<>();
    builtinMods.add(builtinMod("minecraft", minecraftVersion));
    // The game mod is always added; the loader mod only for a non-empty version, so an empty
    // string yields a one-element list.
    if (fabricLoaderVersion != null && !fabricLoaderVersion.isEmpty()) {
      builtinMods.add(builtinMod("fabricloader", fabricLoaderVersion));
    }

    Class<?> providerType = type("net.fabricmc.loader.impl.game.GameProvider");
    Object provider =
        Proxy.newProxyInstance(
            classes,
            new Class<?>[] {providerType},
            new GameProviderStub(minecraftVersion, builtinMods));

    // The same loader object that discover() later passes, because instance() either reads the
    // static field or returns the cached instance.
    Object impl = instance();
    impl.getClass().getMethod("setGameProvider", providerType).invoke(impl, provider);
  }

  private Object builtinMod(String id, String version) throws Exception {
    Class<?> builderType = type(METADATA + "BuiltinModMetadata$Builder");
    // Metadata comes from Builder(id, version).build() and is wrapped as a BuiltinMod with an
    // empty path list.
    Object builder = builderType.getDeclaredConstructor(String.class, String.class).newInstance(id, version);
    Object metadata = builderType.getMethod("build").invoke(builder);
    return type("net.fabricmc.loader.impl.game.GameProvider$BuiltinMod")
        .getDeclaredConstructor(List.class, type("net.fabricmc.loader.api.metadata.ModMetadata"))
        .newInstance(Collections.emptyList(), metadata);
  }

  /** Runs discovery; {@code allMods} is filled by the discoverer and later passed to resolution. */
  List<Object> discover(Object discoverer, Map<String, Set<Object>> allMods)
      throws Exception {
    // The discoverer fills allMods as it runs; resolve needs that same map.
    Method discoverMods =
        discoverer.getClass().getMethod("discoverMods", type("net.fabricmc.loader.impl.FabricLoaderImpl"), Map.class);
    return (List<Object>) discoverMods.invoke(discoverer, instance(), allMods);
  }

  /** The loader that {@link #instance()} created when its version lacks {@code INSTANCE}. */
  private Object created;

  /** {@code FabricLoaderImpl.INSTANCE}, created reflectively if the version lacks the field. */
  private Object instance() throws Exception {
    // A created instance is cached here; when INSTANCE exists it is re-read on every call instead.
    if (created != null) return created;
    Class<?> loader = type("net.fabricmc.loader.impl.FabricLoaderImpl");
    try {
      Field instance = loader.getField("INSTANCE");
      return instance.get(null);
    } catch (NoSuchFieldException e) {
      Constructor<?> ctor = loader.getDeclaredConstructor();
      ctor.setAccessible(true);
      return created = ctor.newInstance();
    }
  }

  /** Resolution against {@code EnvType.CLIENT}. */
  List<Object> resolve(Collection<Object> candidates, Map<String, Set<Object>> allMods)
      throws Exception {
    Class<?> envType = type("net.fabricmc.api.EnvType");
    Object client = Enum.valueOf(asEnum(envType), "CLIENT");
    Method resolve =
        type(DISCOVERY + "ModResolver")
            .getMethod("resolve", Collection.class, envType, Map.class);
    return (List<Object>) resolve.invoke(null, candidates, client, allMods);
  }

  /**
   * Drops the candidates found at {@code atPaths}, then repeatedly any candidate
   * whose parents have all been dropped.
   */
  List<Object> without(List<Object> candidates, List<String> atPaths)
      throws Exception {
    // Identity-based, so candidates are matched by reference even if their class overrides equals.
    Set<Object> excluded = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Object mod : candidates) {
      // Matching is an exact string comparison against path(), including the builtin: and !/
      // forms.
      if (atPaths.contains(path(mod))) excluded.add(mod);
    }

    // Repeats until a pass drops nothing: if A is at an excluded path, B's only parent is A and
    // C's only parent is B, both B and C end up excluded. Candidates without parents are never
    // dropped by this rule.
    boolean changed = true;
    while (changed) {
      changed = false;
      for (Object mod : candidates) {
        if (excluded.contains(mod)) continue;
        Collection<Object> parents = parents(mod);
        // One kept parent is enough to keep the mod.
        if (!parents.isEmpty() && excluded.containsAll(parents)) {
          excluded.add(mod); // every parent was dropped
          changed = true;
        }
      }
    }

    // Keeps the original discovery order.
    List<Object> kept = new ArrayList<>();
    for (Object mod : candidates) {
      if (!excluded.contains(mod)) kept.add(mod);
    }
    return kept;
  }

  Collection<Object> parents(Object mod) throws Exception {
    try {
      return (Collection<Object>) mod.getClass().getMethod("getParentMods").invoke(mod);
    } catch (NoSuchMethodException e) {
      // A missing method is treated as no parents, which also makes the mod unremovable by the
      // parent rule in without.
      return Collections.emptyList(); // not every candidate implementation has parents
    }
  }

  /** Whether the throwable the real pipeline raised is a resolution failure. */
  boolean isResolutionException(Throwable throwable) {
    // Matches only the class-name suffix, so a class in any package ending in
    // ModResolutionException counts; null gives false.
    return throwable != null && throwable.getClass().getName().endsWith("ModResolutionException");
  }

  String id(Object candidate) throws Exception {
    return (String) candidate.getClass().getMethod("getId").invoke(candidate);
  }

  String version(Object candidate) throws Exception {
    Object version = candidate.getClass().getMethod("getVersion").invoke(candidate);
    // The version object is rendered through getFriendlyString; a null version yields null.
    return version == null ? null : String.valueOf(version.getClass().getMethod("getFriendlyString").invoke(version));
  }

  Collection<String> provides(Object candidate) throws Exception {
    return (Collection<String>) candidate.getClass().getMethod("getProvides").invoke(candidate);
  }

  boolean builtinCandidate(Object candidate) throws Exception {
    return (Boolean) candidate.getClass().getMethod("isBuiltin").invoke(candidate);
  }

  /**
   * The candidate's path: {@code builtin:<id>} for builtin mods, the first absolute
   * path when it has one, otherwise its local path below its parent's path.
   */
  String path(Object candidate) throws Exception {
    Class<?> type = candidate.getClass();
    // Builtin mods are identified by id alone, without consulting any paths.
    if (builtinCandidate(candidate)) return "builtin:" + id(candidate);

    if ((Boolean) type.getMethod("hasPath").invoke(candidate)) {
      List<Path> paths = (List<Path>) type.getMethod("getPaths").invoke(candidate);
      // Only the first of several paths is reported, made absolute.
      if (!paths.isEmpty()) return paths.get(0).toAbsolutePath().toString();
    }

    try {
      Object local = type.getMethod("getLocalPath").invoke(candidate);
      if (local != null) {
        // Use the smallest parent path.
        String parent = null;
        for (Object source : parents(candidate)) {
          String candidateParent = path(source);
          // Parents are compared as strings and the lexicographically smallest wins; recursion
          // makes nested paths chain, so a parent at /mods/a.jar with local path
          // META-INF/jars/b.jar yields /mods/a.jar!/META-INF/jars/b.jar.
          if (parent == null || candidateParent.compareTo(parent) < 0) parent = candidateParent;
        }
        return (parent == null) ? String.valueOf(local) : parent + "!/" + local;
      }
    } catch (NoSuchMethodException ignored) {
      // No local path available.
    }
    // Reached when there is neither a usable path nor a local path.
    return "builtin:" + id(candidate);
  }

  int nestLevel(Object candidate) {
    try {
      // Any failure, including a missing method, gives 0 and a note on stderr.
      return (Integer) candidate.getClass().getMethod("getMinNestLevel").invoke(candidate);
    } catch (Exception e) {
      System.err.println("[lunar-resolve] no getMinNestLevel: " + e);
      return 0;
    }
  }

  /**
   * Minimal {@code FabricLauncher} answering the environment type and target
   * class loader; everything else gets a default value.
   */
  private static final class LauncherStub implements InvocationHandler {
    private final Object environment;
    private final ClassLoader classes;

    LauncherStub(Object environment, ClassLoader classes) {
      this.environment = environment;
      this.classes = classes;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      // Dispatch is by name only, so overloads of one name share an answer.
      switch (method.getName()) {
        case "getEnvironmentType":
          return environment;
        case "getTargetClassLoader":
          return classes;
        case "isDevelopment":
        case "isClassLoaded":
          return false;
        case "getEntrypoint":
          return null;
        case "toString":
          return "LunarResolveLauncherStub";
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          // Equality is identity with the single argument; the null check guards a call with no
          // arguments.
          return proxy == (args == null ? null : args[0]);
        default:
          return defaultFor(method.getReturnType());
      }
    }

    /**
     * A proxy must return the exact boxed type for a primitive return, or unboxing fails;
     * reference and void returns get null. int falls through to the final return 0.
     */
    static Object defaultFor(Class<?> returnType) {
      if (!returnType.isPrimitive()) return null;
      if (returnType == boolean.class) return false;
      if (returnType == void.class) return null;
      if (returnType == long.class) return 0L;
      if (returnType == double.class) return 0d;
      if (returnType == float.class) return 0f;
      if (returnType == char.class) return (char) 0;
      if (returnType == short.class) return (short) 0;
      if (returnType == byte.class) return (byte) 0;
      return 0;
    }
  }

  /** {@code GameProvider} stub handed to {@code FabricLoaderImpl.setGameProvider}. */
  private static final class GameProviderStub implements InvocationHandler {
    private final String gameVersion;
    private final List<Object> builtinMods;

    GameProviderStub(String gameVersion, List<Object> builtinMods) {
      this.gameVersion = gameVersion;
      this.builtinMods = builtinMods;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      // Dispatch is by method name only, so overloads of one name share an answer; anything
      // unlisted gets a type default.
      switch (method.getName()) {
        case "getGameId":
          return "minecraft";
        case "getGameName":
          return "Minecraft";
        case "getRawGameVersion":
          return gameVersion;
        case "getNormalizedGameVersion":
          // The normalized version is reported as the raw version unchanged.
          return gameVersion;
        case "getBuiltinMods":
          return builtinMods;
        case "getEntrypoint":
          return null;
        case "isEnabled":
          return true;
        case "getLaunchDirectory":
          // The launch directory is always the system temp directory.
          return Paths.get(System.getProperty("java.io.tmpdir"));
        case "toString":
          return "LunarResolveGameProviderStub";
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == (args == null ? null : args[0]);
        default:
          return LauncherStub.defaultFor(method.getReturnType());
      }
    }
  }
}
