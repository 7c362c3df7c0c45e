package com.jaltavia.fabric;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the bridge as its own process, as a launcher does, with the Fabric Loader stand-in
 * on the classpath, on mod jars written here. In requests and mod JSON, ' stands for ".
 */
class LunarResolveMainTest {
  private static final String PREFIX = "LUNAR_RESOLVE_RESULT ";
  private static final String BUILTINS =
      entry("builtin:minecraft", "minecraft", "1.20.1", "", 0) + ","
          + entry("builtin:fabricloader", "fabricloader", "0.16.14", "", 0);

  @TempDir Path dir;

  @Test
  void resolvesModsFolder() throws Exception {
    Path mods = dir.resolve("mods \"q\\ü");
    Path a = write(mods.resolve("a.jar"),
        mod("a", "1.0.0", ",'depends':{'b':'>=1.0','minecraft':'~1.20.1','fabricloader':'>=0.14'}"));
    Path b = write(mods.resolve("b.jar"), mod("b", "1.2.0", ",'provides':['bee']"));
    write(mods.resolve("plain.jar"), mod(null, null, null));
    write(mods.resolve("notes.txt"), new byte[1]);

    String[] result = run(request(mods, "}"));
    String a0 = entry(a.toString(), "a", "1.0.0", "", 0);
    String b0 = entry(b.toString(), "b", "1.2.0", "\"bee\"", 0);
    assertEquals("0", result[0], result[2]);
    assertEquals(PREFIX + "{\"selected\":[" + BUILTINS + "," + a0 + "," + b0 + "],\"problems\":[],"
        + "\"unjudged\":[],\"ambiguous\":false,\"failed\":false}\n", result[1]);

    result = run("{'modsDirectory':'" + esc(mods) + "','minecraftVersion':'1.20.1'}");
    assertTrue(result[1].contains("\"failed\":true,\"report\":\"Mod a 1.0.0 requires fabricloader"));
  }

  @Test
  void selectsNestedModsOnceAndNewestOfOneId() throws Exception {
    Path mods = nestedMods();
    String p = mods.resolve("p.jar") + "!/META-INF/jars/";
    String lib = entry(p + "lib.jar", "lib", "1.0.0", "", 1);
    String other = entry(mods.resolve("q.jar") + "!/META-INF/jars/other.jar", "other", "2.0.0", "", 1);
    String deep = entry(p + "lib.jar!/META-INF/jars/deep.jar", "deep", "1.0.0", "", 2);

    String[] result = run(request(mods, "}"));
    assertTrue(result[1].contains(lib + "," + other + "," + deep + "]"), result[1]);
  }

  @Test
  void excludesPathsAndModsNestedOnlyInThem() throws Exception {
    Path mods = nestedMods();
    String p = esc(mods.resolve("p.jar"));

    String result = run(request(mods, ",'excludePaths':['" + p + "']}"))[1];
    assertFalse(result.contains("\"id\":\"p\""), result);
    assertTrue(result.contains("\"id\":\"q\"") && result.contains("\"id\":\"lib\""), result);

    result = run(request(mods, ",'excludePaths':['" + p + "','" + esc(mods.resolve("q.jar")) + "']}"))[1];
    assertTrue(result.contains("{\"selected\":[" + BUILTINS + "],"), result);
  }

  @Test
  void addsExtraPathsFromAnyValidRequest() throws Exception {
    Path a = write(dir.resolve("mods/a.jar"), mod("a", "1.0.0", ""));
    Path x = write(dir.resolve("elsewhere/x.jar"), mod("x", "1.0.0", ""));

    String[] result = run("\n{ 'note' : 'modsDirectory', 'extraPaths':\t[ '"
        + esc(x).replace("/", "\\/") + "' ], 'more': {'minecraftVersion': [1, -2.5e3, true, null]},"
        + "\r\n'modsDirectory' : '" + esc(a.getParent()) + "', 'minecraftVersion':'1.20\\u002e1' }");
    assertTrue(result[1].contains("[" + entry("builtin:minecraft", "minecraft", "1.20.1", "", 0)
        + "," + entry(a.toString(), "a", "1.0.0", "", 0) + ","
        + entry(x.toString(), "x", "1.0.0", "", 0) + "]"), result[1] + result[2]);
  }

  @Test
  void appliesDependencyOverridesFromConfigDirectory() throws Exception {
    Path mods = dir.resolve("mods");
    write(mods.resolve("c.jar"), mod("c", "1.0.0", ",'depends':{'ghost':'*'}"));
    write(mods.resolve("d.jar"), mod("d", "1.0.0", ""));
    Path config = dir.resolve("config");
    Path file = config.resolve("fabric_loader_dependencies.json");
    String removeGhost = "{'version':1,'overrides':{'c':{'-depends':{'ghost':'*'}}";
    String configured = ",'configDirectory':'" + esc(config) + "'}";

    assertTrue(run(request(mods, "}"))[1].contains("requires ghost *, which is missing"));
    write(file, (removeGhost + "}}").replace('\'', '"').getBytes(UTF_8));
    assertTrue(run(request(mods, configured))[1].contains("\"id\":\"c\""));
    write(file, (removeGhost + ",'d':{'+depends':{'phantom':'*'}}}}").replace('\'', '"').getBytes(UTF_8));
    assertTrue(run(request(mods, configured))[1].contains("\"report\":\"Mod d 1.0.0 requires phantom"));
  }

  @Test
  void leavesServerModsOutOfTheClient() throws Exception {
    Path mods = dir.resolve("mods");
    write(mods.resolve("c.jar"), mod("c", "1.0.0", ",'environment':'client'"));
    write(mods.resolve("s.jar"), mod("s", "1.0.0", ",'environment':'server'"));
    Path u = write(dir.resolve("u.jar"), mod("u", "1.0.0", ",'depends':{'s':'*'}"));

    String result = run(request(mods, "}"))[1];
    assertTrue(result.contains("\"id\":\"c\"") && !result.contains("\"id\":\"s\""), result);
    result = run(request(mods, ",'extraPaths':['" + esc(u) + "']}"))[1];
    assertTrue(result.contains("requires s *, which is disabled in the CLIENT environment"), result);
  }

  @Test
  void reportsResolutionFailuresInThePayload() throws Exception {
    Path mods = dir.resolve("mods");
    write(mods.resolve("a.jar"), mod("a", "1.0.0", ",'depends':{'b':'>=2.0'}"));
    write(mods.resolve("b.jar"), mod("b", "1.2.0", ""));
    Path twin = write(dir.resolve("twin/b.jar"), mod("b", "1.3.0", ""));
    Path broken = write(dir.resolve("broken/bad.jar"), mod("bad", "1.0.0", ",'depends':"));

    String[] result = run(request(mods, "}"));
    assertEquals("0", result[0]);
    assertTrue(result[1].startsWith(PREFIX + "{\"selected\":[],\"inactive\":[],\"problems\":[],"
        + "\"unjudged\":[],\"ambiguous\":false,\"failed\":true,\"report\":\"Mod a 1.0.0 requires b "
        + ">=2.0, but only b 1.2.0 is present\"}"), result[1]);
    result = run(request(mods, ",'extraPaths':['" + esc(twin) + "']}"));
    assertTrue(result[1].contains("Mod b is present twice"), result[1]);
    result = run(request(broken.getParent(), "}"));
    assertTrue(result[1].contains("Error reading mod file " + broken + " (com.google.gson."), result[1]);
  }

  @Test
  void failsWithExitOneOnBadRequestsAndPipelineFailures() throws Exception {
    Path config = write(dir.resolve("fabric_loader_dependencies.json"), "{".getBytes(UTF_8));
    String[] requests = {
      "{'modsDirectory':'" + esc(dir) + "'}",
      "{'modsDirectory':null,'minecraftVersion':'1.20.1'}",
      request(dir, ",'configDirectory':'" + esc(dir) + "'}"),
      "{'modsDirectory':"
    };
    for (String request : requests) {
      String[] result = run(request);
      assertEquals("1", result[0], request);
      assertFalse(result[1].contains(PREFIX), result[1]);
    }
    assertTrue(run(requests[0])[2].contains("modsDirectory and minecraftVersion are required"));
  }

  /** A mods folder: p.jar and q.jar both nest lib.jar, which nests deep.jar, and each an other. */
  private Path nestedMods() throws IOException {
    Path mods = dir.resolve("mods");
    byte[] lib = mod("lib", "1.0.0", "", "deep.jar", mod("deep", "1.0.0", ""));
    write(mods.resolve("p.jar"),
        mod("p", "1.0.0", "", "lib.jar", lib, "other.jar", mod("other", "1.0.0", "")));
    write(mods.resolve("q.jar"),
        mod("q", "1.0.0", "", "lib.jar", lib, "other.jar", mod("other", "2.0.0", "")));
    return mods;
  }

  /** The usual request on {@code mods}, open for more members and the closing brace. */
  private static String request(Path mods, String rest) {
    return "{'modsDirectory':'" + esc(mods) + "','minecraftVersion':'1.20.1',"
        + "'loaderVersion':'0.16.14'" + rest;
  }

  /**
   * A jar whose fabric.mod.json (none when {@code id} is null) has the id, version, the
   * {@code jars} given as name and bytes pairs, and the members in {@code more}.
   */
  private static byte[] mod(String id, String version, String more, Object... jars)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StringBuilder files = new StringBuilder();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < jars.length; i += 2) {
        files.append(i == 0 ? "" : ",").append("{'file':'META-INF/jars/" + jars[i] + "'}");
        zip.putNextEntry(new ZipEntry("META-INF/jars/" + jars[i]));
        zip.write((byte[]) jars[i + 1]);
      }
      if (id != null) {
        zip.putNextEntry(new ZipEntry("fabric.mod.json"));
        String json = "{'id':'" + id + "','version':'" + version + "','jars':[" + files + "]" + more;
        zip.write((json + "}").replace('\'', '"').getBytes(UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  private static Path write(Path file, byte[] bytes) throws IOException {
    Files.createDirectories(file.getParent());
    return Files.write(file, bytes);
  }

  /** One entry of {@code selected}, as the bridge renders it. */
  private static String entry(String path, String id, String version, String provides, int nest) {
    return "{\"path\":\"" + esc(path) + "\",\"id\":\"" + id + "\",\"version\":\"" + version
        + "\",\"provides\":[" + provides + "],\"nestLevel\":" + nest + ",\"builtin\":"
        + path.startsWith("builtin:") + "}";
  }

  private static String esc(Object path) {
    return path.toString().replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /** Runs the bridge on {@code request}; gives its exit code, stdout and stderr. */
  private static String[] run(String request) throws Exception {
    Process process =
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LunarResolveMain.class.getName())
            .start();
    try (OutputStream in = process.getOutputStream()) {
      in.write(request.replace('\'', '"').getBytes(UTF_8));
    }
    String out = new String(process.getInputStream().readAllBytes(), UTF_8);
    String err = new String(process.getErrorStream().readAllBytes(), UTF_8);
    return new String[] {String.valueOf(process.waitFor()), out, err};
  }
}
