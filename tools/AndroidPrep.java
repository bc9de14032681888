import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import java.util.zip.CRC32;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android build step for a Maven build (run as `java tools/AndroidPrep.java ...` by
 * exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath
 * has listed the AAR files of compile+runtime scope in target/aar/main.path and the
 * test-only ones in target/aar/test.path):
 *
 *  0. every AAR is unzipped into target/aar/main/NAME or target/aar/test/NAME (all but
 *     its jars), and
 *  1. the entries of its classes.jar and libs/*.jar are streamed into target/classes (main
 *     AARs) or target/test-classes (test-only AARs); META-INF/*.kotlin_module files are
 *     renamed per AAR so that equal names cannot overwrite each other, META-INF/services
 *     files are merged.  Steps 0-1 are skipped while the AAR list is unchanged.
 *  2. the app manifest is merged with every AAR manifest (components, meta-data inside
 *     same-named providers such as androidx.startup's InitializationProvider,
 *     permissions, application attributes; honours tools:node="remove").
 *  3. the unpacked AAR resources are made readable by Debian's aapt (API 29): references
 *     to framework attributes newer than API 29 (android:lStar) are dropped, and aapt2's
 *     <id name="x"/> is rewritten as <item type="id" name="x"/>.
 *  4. aapt compiles the merged manifest, src/main/res (+ src/main/assets) and every AAR res
 *     (+ assets) folder into target/android/resources.ap_ and writes R.java for the app
 *     package and every AAR package with resources (library code reads its own R class at
 *     run time); styleable fields of dropped attributes get an alias (see
 *     aliasDroppedStyleables) so that library code reading them does not fail.
 *  5. writes com/android/tools/test_config.properties for Robolectric.
 *
 * Args: basedir buildDir aaptExecutable frameworkResApk
 */
public class AndroidPrep {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";
  static final String STAMP_VERSION = "1";   // bump when the extraction below changes

  public static void main(String[] args) throws Exception {
    long t0 = System.currentTimeMillis();
    Path base = Paths.get(args[0]).toAbsolutePath();
    Path build = Paths.get(args[1]).toAbsolutePath();
    String aapt = args[2];
    Path frameworkRes = Paths.get(args[3]);
    if (!Files.isRegularFile(frameworkRes)) die("framework-res.apk not found at " + frameworkRes + " (apt-get install aapt android-framework-res)");

    // 0.+1. unpack AARs, classes onto the class path (skipped when the AAR list is unchanged)
    String mainList = readOr(build.resolve("aar/main.path"), "");
    String testList = readOr(build.resolve("aar/test.path"), "");
    String stamp = Integer.toHexString((STAMP_VERSION + "|" + mainList + "|" + testList).hashCode());
    Path[] stamps = {build.resolve("aar/.stamp"), build.resolve("classes/META-INF/.android-prep.stamp"),
        build.resolve("test-classes/META-INF/.android-prep.stamp")};
    boolean upToDate = Arrays.stream(stamps).allMatch(f -> readOr(f, "").equals(stamp));
    Map<String, Long> written = new HashMap<>();
    Set<String> tags = new HashSet<>();
    int[] n = {0, 0};
    List<Path> mainAars = unpack(mainList, build.resolve("aar/main"), build.resolve("classes"), upToDate, written, tags, n);
    List<Path> testAars = unpack(testList, build.resolve("aar/test"), build.resolve("test-classes"), upToDate, written, tags, n);
    List<Path> allAars = new ArrayList<>(mainAars);
    allAars.addAll(testAars);
    if (upToDate) {
      log("%d AARs (%d test-only): unchanged, classes already in place", allAars.size(), testAars.size());
    } else {
      for (Path f : stamps) { Files.createDirectories(f.getParent()); Files.writeString(f, stamp); }
      log("%d AARs (%d test-only): %d class-path files extracted, %d clashes (%d ms)", allAars.size(), testAars.size(),
          n[0], n[1], System.currentTimeMillis() - t0);
    }

    // Until every file compiles: the build compiles a copy of src/main/java less the files named in build-exclude.txt
    Path exclude = base.resolve("build-exclude.txt");
    if (Files.isRegularFile(exclude)) {
      Set<String> skip = new HashSet<>();
      for (String l : Files.readAllLines(exclude)) if (!l.isBlank() && !l.startsWith("#")) skip.add(l.trim());
      Path src = base.resolve("src/main/java"), copy = build.resolve("src-main");
      deleteTree(copy);
      try (Stream<Path> s = Files.walk(src)) {
        for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
          String rel = base.relativize(f).toString();
          if (skip.contains(rel)) continue;
          Path to = copy.resolve(src.relativize(f));
          Files.createDirectories(to.getParent());
          Files.copy(f, to);
        }
      }
    }

    // 2. manifest
    Path out = build.resolve("android");
    Files.createDirectories(out);
    Path appManifest = base.resolve("src/main/AndroidManifest.xml");
    String appPkg = mergeManifests(appManifest, allAars, out.resolve("AndroidManifest.xml"));

    // 3. resources and assets
    List<String> resDirs = new ArrayList<>();
    Path appRes = base.resolve("src/main/res");
    if (Files.isDirectory(appRes)) resDirs.add(appRes.toString());
    Set<String> packages = new TreeSet<>();
    Path assets = out.resolve("assets");
    deleteTree(assets);
    Files.createDirectories(assets);
    if (Files.isDirectory(base.resolve("src/main/assets"))) copyTree(base.resolve("src/main/assets"), assets);
    for (Path aar : allAars) {
      Path res = aar.resolve("res");
      if (Files.isDirectory(res) && hasFiles(res)) {
        fixResources(res);
        resDirs.add(res.toString());
      }
      if (Files.isDirectory(aar.resolve("assets"))) copyTree(aar.resolve("assets"), assets);
      Path rtxt = aar.resolve("R.txt");
      String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
      // a library needs an R class if it has resources of its own or an R.txt naming some
      if (pkg != null && !pkg.equals(appPkg)
          && ((Files.isRegularFile(rtxt) && Files.size(rtxt) > 0) || Files.isDirectory(res))) packages.add(pkg);
    }

    // 4. aapt
    Path gen = build.resolve("generated-sources/r");
    deleteTree(gen);
    Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--no-crunch", "--auto-add-overlay",
        "-M", out.resolve("AndroidManifest.xml").toString(),
        "-I", frameworkRes.toString(),
        "-A", assets.toString(),
        "-J", gen.toString(),
        "-F", out.resolve("resources.ap_").toString()));
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
    Files.write(out.resolve("aapt-command.txt"), List.of(String.join(" \\\n  ", cmd)));
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      die("cannot run " + aapt + " (" + e.getMessage() + "): apt-get install aapt android-framework-res");
      return;
    }
    String aaptOut = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    Files.writeString(out.resolve("aapt-output.txt"), aaptOut);
    if (rc != 0) {
      System.err.println(aaptOut);
      die("aapt failed (exit " + rc + "); command in " + out.resolve("aapt-command.txt"));
    }
    List<Path> rJavas;
    try (Stream<Path> s = Files.walk(gen)) { rJavas = s.filter(f -> f.toString().endsWith("R.java")).collect(Collectors.toList()); }
    int aliases = 0;
    for (Path r : rJavas) aliases += aliasDroppedStyleables(r);
    long rFiles = rJavas.size();
    if (aliases > 0) log("R.java: %d styleable fields of dropped android: attributes aliased to their compat twins", aliases);
    log("aapt: %d res folders, %d R.java (app %s + %d library packages) -> %s", resDirs.size(), rFiles, appPkg, packages.size(), out.resolve("resources.ap_"));

    // 5. Robolectric's build-system API (read by RobolectricTestRunner from the test class path)
    Path cfg = build.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.write(cfg, List.of(
        "# written by tools/AndroidPrep.java",
        "android_merged_manifest=" + out.resolve("AndroidManifest.xml"),
        "android_resource_apk=" + out.resolve("resources.ap_"),
        "android_custom_package=" + appPkg));
    log("done in %d ms", System.currentTimeMillis() - t0);
  }

  // ---------------------------------------------------------------- AARs

  /**
   * Unzips each AAR of a class-path string into destRoot/NAME (resources, manifest, R.txt,
   * assets...) and streams the entries of its classes.jar and libs/*.jar straight into
   * classesDir.  With upToDate only the directory names are computed.
   */
  static List<Path> unpack(String list, Path destRoot, Path classesDir, boolean upToDate,
                           Map<String, Long> written, Set<String> tags, int[] n) throws IOException {
    List<Path> out = new ArrayList<>();
    if (!upToDate) deleteTree(destRoot);
    for (String f : list.trim().split(File.pathSeparator)) {
      if (f.isBlank()) continue;
      Path aar = Paths.get(f);
      String tag = aar.getFileName().toString().replaceAll("\\.aar$", "");   // artifactId-version
      if (!tags.add(tag)) {   // same artifactId-version in another group (local repo layout: .../group/artifact/version/file)
        tag = aar.getParent().getParent().getParent().getFileName() + "." + tag;
        tags.add(tag);
      }
      Path dir = destRoot.resolve(tag);
      out.add(dir);
      if (upToDate) continue;
      Files.createDirectories(dir);
      try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
          String name = e.getName();
          if (e.isDirectory()) continue;
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
            extractJar(new ZipInputStream(zin), tag, classesDir, written, n);   // not closed: zin stays open
            continue;
          }
          Path t = dir.resolve(name).normalize();
          if (!t.startsWith(dir)) continue;
          Files.createDirectories(t.getParent());
          Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    out.sort(Comparator.naturalOrder());
    return out;
  }

  static void extractJar(ZipInputStream jar, String tag, Path dest, Map<String, Long> written, int[] n) throws IOException {
    CRC32 crc = new CRC32();
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      String name = e.getName();
      if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF")) continue;
      byte[] data = jar.readAllBytes();
      if (name.startsWith("META-INF/") && name.endsWith(".kotlin_module") && name.indexOf('/', 9) < 0) {
        // kotlinc reads every META-INF/*.kotlin_module of a class-path root, whatever its name:
        // prefix it so that two AARs with the same module name cannot overwrite each other
        name = "META-INF/" + tag + "--" + name.substring(9);
      }
      Path target = dest.resolve(name).normalize();
      if (!target.startsWith(dest)) continue;
      Files.createDirectories(target.getParent());
      if (name.startsWith("META-INF/services/") && written.containsKey(name)) {
        LinkedHashSet<String> lines = new LinkedHashSet<>(Files.readAllLines(target));
        lines.addAll(Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\\R")));
        lines.removeIf(String::isBlank);
        Files.write(target, lines);
        continue;
      }
      crc.reset();
      crc.update(data);
      Long before = written.put(name, crc.getValue());
      if (before != null && before != crc.getValue()) {
        n[1]++;
        System.err.println("[android-prep] clash: " + name + " from " + tag + " differs from an earlier copy");
      }
      Files.write(target, data);
      n[0]++;
    }
  }

  static String readOr(Path f, String dflt) {
    try { return Files.isRegularFile(f) ? Files.readString(f) : dflt; } catch (IOException e) { return dflt; }
  }

  // ---------------------------------------------------------------- manifest

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.isRegularFile(manifest)) return null;
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static String mergeManifests(Path appManifest, List<Path> aars, Path outFile) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    DocumentBuilder db = f.newDocumentBuilder();
    Document doc = db.parse(appManifest.toFile());
    Element root = doc.getDocumentElement();
    String appPkg = root.getAttribute("package");
    Element app = firstChild(root, "application");
    if (app == null) { app = doc.createElement("application"); root.appendChild(app); }
    for (Element c : children(app)) qualify(c, appPkg);
    qualifyAttr(app, "name", appPkg);
    int imported = 0;
    for (Path aar : aars) {
      Path mf = aar.resolve("AndroidManifest.xml");
      if (!Files.isRegularFile(mf)) continue;
      String text = Files.readString(mf).replace("${applicationId}", appPkg);
      Document lib = db.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
      Element lroot = lib.getDocumentElement();
      String libPkg = lroot.getAttribute("package");
      for (Element c : children(lroot)) {
        String tag = c.getTagName();
        if (tag.equals("application")) {
          NamedNodeMap attrs = c.getAttributes();
          for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !app.hasAttributeNS(ANDROID_NS, a.getLocalName()))
              app.setAttributeNS(ANDROID_NS, "android:" + a.getLocalName(), a.getValue());
          }
          for (Element comp : children(c)) {
            qualify(comp, libPkg);
            Element same = findByName(app, comp);
            if (same == null) { app.appendChild(doc.importNode(comp, true)); imported++; }
            else for (Element sub : children(comp)) {          // e.g. <meta-data> of InitializationProvider
              if (sub.getTagName().equals("meta-data") && findByName(same, sub) == null) {
                same.appendChild(doc.importNode(sub, true)); imported++;
              }
            }
          }
        } else if (tag.startsWith("uses-permission") || tag.equals("permission") || tag.equals("uses-feature")) {
          if (findByName(root, c) == null) root.insertBefore(doc.importNode(c, true), app);
        }
        // uses-sdk, queries (API 30, unknown to aapt 29) and the rest are not merged
      }
    }
    // tools:node="remove" in the app manifest wins over what the libraries brought
    for (Element e : descendants(root))
      if (e.getAttributeNS(TOOLS_NS, "node").startsWith("remove")) e.getParentNode().removeChild(e);
    for (Element e : descendants(root)) stripTools(e);
    stripBlankText(root);
    root.removeAttributeNS("http://www.w3.org/2000/xmlns/", "tools");
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    try (OutputStream os = Files.newOutputStream(outFile)) { t.transform(new DOMSource(doc), new StreamResult(os)); }
    log("manifest: %s + %d library entries merged -> %s", appPkg, imported, outFile);
    return appPkg;
  }

  static void stripBlankText(Node n) {
    for (Node c = n.getFirstChild(); c != null; ) {
      Node next = c.getNextSibling();
      if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank()) n.removeChild(c);
      else if (c.getNodeType() == Node.COMMENT_NODE) n.removeChild(c);
      else stripBlankText(c);
      c = next;
    }
  }

  static void qualify(Element comp, String pkg) {
    qualifyAttr(comp, "name", pkg);
    if (comp.getTagName().equals("activity-alias")) qualifyAttr(comp, "targetActivity", pkg);
  }

  static void qualifyAttr(Element e, String attr, String pkg) {
    String v = e.getAttributeNS(ANDROID_NS, attr);
    if (v.startsWith(".")) e.setAttributeNS(ANDROID_NS, "android:" + attr, pkg + v);
  }

  static Element findByName(Element parent, Element like) {
    String name = like.getAttributeNS(ANDROID_NS, "name");
    if (name.isEmpty()) return null;
    for (Element c : children(parent))
      if (c.getTagName().equals(like.getTagName()) && name.equals(c.getAttributeNS(ANDROID_NS, "name"))) return c;
    return null;
  }

  static void stripTools(Element e) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().equals("xmlns:tools"))) e.removeAttributeNode(a);
    }
  }

  static Element firstChild(Element parent, String tag) {
    for (Element c : children(parent)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  static List<Element> children(Element parent) {
    List<Element> out = new ArrayList<>();
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) out.add((Element) c);
    return out;
  }

  static List<Element> descendants(Element parent) {
    List<Element> out = new ArrayList<>();
    NodeList all = parent.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) out.add((Element) all.item(i));
    return out;
  }

  // ---------------------------------------------------------------- resources

  /** Attributes of newer framework levels that aapt with API 29's framework-res.apk rejects. */
  static final String NEWER = "lStar";   // '|'-separated names of android: attributes newer than API 29
  static final Pattern NEWER_ATTR = Pattern.compile(
      "\\s*<item name=\"android:(?:" + NEWER + ")\">[^<]*</item>"        // in <style>
      + "|\\s*<attr name=\"android:(?:" + NEWER + ")\"\\s*/>"           // in <declare-styleable>
      + "|\\s+android:(?:" + NEWER + ")=\"[^\"]*\"");                   // on an element (color selectors)

  /**
   * Library code still reads the styleable index of a dropped framework attribute (androidx.core's
   * ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar): without the
   * field it dies with NoSuchFieldError.  Give S_android_X the index of the library's own
   * attribute S_X (androidx.core declares app:lStar beside android:lStar for this very purpose).
   */
  static int aliasDroppedStyleables(Path rJava) throws IOException {
    String text = Files.readString(rJava);
    StringBuilder out = new StringBuilder(text);
    int added = 0;
    Matcher m = Pattern.compile("\\n(\\s*)public static (?:final )?int (\\w+)_(" + NEWER + ")\\s*=[^;]*;").matcher(text);
    List<int[]> inserts = new ArrayList<>();
    List<String> lines = new ArrayList<>();
    while (m.find()) {
      String field = m.group(2) + "_android_" + m.group(3);
      if (text.contains(" " + field + " ") || text.contains(" " + field + "=")) continue;
      inserts.add(new int[] {m.end()});
      lines.add("\n" + m.group(1) + "public static final int " + field + " = " + m.group(2) + "_" + m.group(3) + ";");
    }
    for (int i = inserts.size() - 1; i >= 0; i--) { out.insert(inserts.get(i)[0], lines.get(i)); added++; }
    if (added > 0) Files.writeString(rJava, out.toString());
    return added;
  }

  static final Pattern ID_TAG = Pattern.compile("<id\\s+(name=\"[^\"]+\")\\s*/>");

  static void fixResources(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator) {
        String text = Files.readString(f);
        String fixed = NEWER_ATTR.matcher(text).replaceAll("");
        // aapt 1 only knows <item type="id" name="x"/>, aapt 2 writes <id name="x"/>
        fixed = ID_TAG.matcher(fixed).replaceAll("<item type=\"id\" $1/>");
        if (!fixed.equals(text)) Files.writeString(f, fixed);
      }
    }
  }

  // ---------------------------------------------------------------- files

  static List<Path> listDirs(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) { return s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
    }
  }

  static void log(String fmt, Object... args) { System.out.println("[android-prep] " + String.format(fmt, args)); }

  static void die(String msg) { System.err.println("[android-prep] ERROR: " + msg); System.exit(1); }
}
