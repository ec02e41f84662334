/*
 * Turns the AAR dependency lists into classes, resources and R sources before compilation. main
 * unpacks each listed AAR through unpack, which copies jar classes into the scope's class folder
 * and keeps res/, R.txt and the manifest under build/aars, rewriting res through rewriteResources.
 * It then runs aapt over the app's res plus every main library's res. Each library's symbols then
 * get the app's resolved ids through writeLibraryR. The order matters: writeLibraryR needs the
 * R.txt that aapt writes into BUILDDIR, so aapt must succeed first.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by the pom at generate-sources (java tools/AarTool.java BASEDIR BUILDDIR FRAMEWORK_RES):
 * expands the AAR libraries listed by dependency:build-classpath (main AARs into target/classes,
 * test AARs into target/test-classes), keeps their res/ (rewritten for aapt v1), runs aapt to write
 * the app's R and resources.ap_, writes one R per library package, and Robolectric's test_config.properties.
 */
public class AarTool {

    /**
     * Arguments in order: project dir, build dir, and the framework resource jar handed to aapt as
     * -I.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path build = Paths.get(args[1]).toAbsolutePath();
        String frameworkRes = args[2];
        Path aarDir = build.resolve("aars");
        Path gen = build.resolve("generated-sources/r");
        List<Library> libraries = new ArrayList<>();
        for (String[] scope : new String[][]{{"aars-main.txt", "classes"}, {"aars-test.txt", "test-classes"}}) {
            String list = new String(Files.readAllBytes(build.resolve(scope[0])), StandardCharsets.UTF_8).trim();
            // An empty list file yields no AARs; splitting "" would otherwise give one empty path.
            for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
                boolean main = scope[1].equals("classes");
                // The main list is read first, so an AAR on both lists is unpacked once, as main,
                // and its classes land only in target/classes.
                if (!main && libraries.stream().anyMatch(l -> l.aar.equals(aar))) continue;
                libraries.add(unpack(Paths.get(aar), aarDir, build.resolve(scope[1]), main));
            }
        }

        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", gen.toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-F", build.resolve("resources.ap_").toString(),
                "--output-text-symbols", build.toString(), "-S", base.resolve("src/main/res").toString()));
        // Only main libraries feed aapt; test AAR resources are unpacked and rewritten but never
        // compiled.
        for (Library library : libraries) {
            if (library.main && Files.isDirectory(library.dir.resolve("res"))) {
                cmd.add("-S");
                cmd.add(library.dir.resolve("res").toString());
            }
        }
        Files.createDirectories(gen);
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt stops the build before any library R is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> values = new HashMap<>();
        // Each line is "type class name value", e.g. "int string title 0x7f0b0001"; the limit of 4
        // keeps an int[] value such as "{ 0x7f01, 0x7f02 }" whole, keyed as "string title".
        for (String line : Files.readAllLines(build.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            values.put(parts[1] + " " + parts[2], parts[3]);
        }
        // Libraries sharing a package merge into one R; duplicate symbol lines are dropped below,
        // keeping first order.
        Map<String, List<String>> packages = new TreeMap<>();
        for (Library library : libraries) {
            Path symbols = library.dir.resolve("R.txt");
            // Test libraries, and libraries without a manifest package or R.txt, get no R.
            if (!library.main || library.pkg == null || !Files.exists(symbols)) continue;
            packages.computeIfAbsent(library.pkg, k -> new ArrayList<>()).addAll(Files.readAllLines(symbols));
        }
        for (Map.Entry<String, List<String>> entry : packages.entrySet()) {
            writeLibraryR(entry.getKey(), new ArrayList<>(new LinkedHashSet<>(entry.getValue())), values, gen);
        }

        // Points Robolectric at the merged manifest and the resources.ap_ aapt just wrote.
        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + build.resolve("resources.ap_"),
                "android_custom_package=com.pelvotec.easyknx"));
    }

    /**
     * aar is the path as listed and serves for the duplicate check; pkg stays null without a
     * manifest package.
     */
    static class Library {
        String aar;
        Path dir;
        String pkg;
        boolean main;
    }

    static Library unpack(Path aar, Path aarDir, Path classes, boolean main) throws IOException {
        Library library = new Library();
        library.aar = aar.toString();
        library.main = main;
        // For example lib-1.0.aar unpacks into aars/lib-1.0.
        library.dir = aarDir.resolve(aar.getFileName().toString().replace(".aar", ""));
        Path stamp = library.dir.resolve(".unpacked");
        // The stamp is written last, so an interrupted extraction is redone in full on the next
        // run; otherwise nothing is re-extracted or re-rewritten.
        if (!Files.exists(stamp)) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    // Jar entries are written straight into the class folder; a later jar
                    // overwrites a same-named class.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        expandJar(zip.readAllBytes(), classes);
                    } else if (name.startsWith("res/") && !isNewerQualifier(name)) {
                        write(library.dir.resolve(name), zip.readAllBytes());
                    } else if (name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                        write(library.dir.resolve(name), zip.readAllBytes());
                    }
                }
            }
            if (Files.isDirectory(library.dir.resolve("res"))) rewriteResources(library.dir.resolve("res"));
            write(stamp, new byte[0]);
        }
        Path manifest = library.dir.resolve("AndroidManifest.xml");
        if (Files.exists(manifest)) {
            // The first package attribute in the manifest text wins; the file is matched, not
            // parsed as XML.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (m.find()) library.pkg = m.group(1);
        }
        return library;
    }

    /** res folders qualified -v30 and up use attributes that framework-res 29 lacks. */
    static boolean isNewerQualifier(String name) {
        // res/values-v31/x.xml gives 31 and is skipped; res/values-v21/x.xml and
        // res/drawable/x.xml are kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)/").matcher(name);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static void expandJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // META-INF entries are skipped so jar manifests and signature files are not merged
                // into the classes.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                write(classes.resolve(entry.getName()), zip.readAllBytes());
            }
        }
    }

    static void write(Path path, byte[] data) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }

    /** Rewrites what only aapt2 accepts into what aapt v1 reads. */
    static void rewriteResources(Path res) throws IOException {
        List<Path> files = new ArrayList<>();
        try (var walk = Files.walk(res)) {
            walk.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
        }
        // Lazy body match, so each match ends at the first closing aapt:attr tag after it.
        Pattern inline = Pattern.compile("<aapt:attr name=\"([^\"]+)\">\\s*([\\s\\S]*?)\\s*</aapt:attr>");
        for (Path file : files) {
            String folder = file.getParent().getFileName().toString();
            String text = Files.readString(file);
            String before = text;
            // values folders get declaration rewrites; every other folder gets id and
            // inline-resource rewrites.
            if (folder.startsWith("values")) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Both attribute orders are handled: format after or before the android: name.
                text = text.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
                // E.g. <dimen name="w">50%</dimen> becomes a fraction item holding 50%.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            } else {
                // Plain id references become declarations, so aapt creates ids that are only
                // referenced.
                text = text.replaceAll("\"@id/", "\"@+id/");
                int count = 0;
                // The matcher restarts on the changed text each round, so each pass extracts one
                // inline resource until none remain.
                for (Matcher m = inline.matcher(text); m.find(); m = inline.matcher(text)) {
                    String attr = m.group(1);
                    String type = attr.equals("android:animation") ? "animator" : "drawable";
                    // The first inline block of icon.xml becomes drawable/icon_inline_0.xml, the
                    // next icon_inline_1.
                    String name = file.getFileName().toString().replace(".xml", "") + "_inline_" + count++;
                    // The extracted root tag gets the android namespace, since it no longer sits
                    // inside the file that declared it.
                    String body = m.group(2).replaceFirst("<([\\w.-]+)", "<$1 xmlns:android=\"http://schemas.android.com/apk/res/android\"");
                    write(res.resolve(type).resolve(name + ".xml"), body.getBytes(StandardCharsets.UTF_8));
                    // parent ends at the last opening tag before the match, taken as the element
                    // that held the aapt:attr.
                    int parent = -1;
                    for (Matcher tag = Pattern.compile("<[\\w.-]+[\\s>]").matcher(text.substring(0, m.start())); tag.find(); ) {
                        parent = tag.start();
                    }
                    // That tag gains the attribute pointing at the new file, e.g.
                    // android:drawable="@drawable/icon_inline_0".
                    String head = text.substring(0, parent) + text.substring(parent, m.start())
                            .replaceFirst("<([\\w.-]+)", "<$1 " + attr + "=\"@" + type + "/" + name + "\"");
                    text = head + text.substring(m.end());
                }
            }
            // Files are rewritten only when a replacement changed them.
            if (!text.equals(before)) Files.writeString(file, text);
        }
    }

    /** An R for a library package, with the symbols of its own R.txt and the values of the app's. */
    static void writeLibraryR(String pkg, List<String> symbols, Map<String, String> values, Path gen) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : symbols) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            // A symbol the app's R.txt lacks gets 0, or an empty array for int[].
            String value = values.getOrDefault(parts[1] + " " + parts[2], parts[0].equals("int[]") ? "{ }" : "0");
            String javaType = parts[0].equals("int[]") ? "int[]" : "int";
            // Braces are stripped and re-added, so an array from R.txt and the default come out in
            // the same "{ ... }" form.
            value = value.replace("{", "").replace("}", "").trim();
            if (javaType.equals("int[]")) value = "{ " + value + " }";
            // One nested class per resource type, sorted by the TreeMap; e.g. package a.b is
            // written to gen/a/b/R.java.
            types.computeIfAbsent(parts[1], k -> new StringBuilder())
                    .append("    public static final ").append(javaType).append(' ').append(parts[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> java.append("  public static final class ").append(type).append(" {\n")
                .append(body).append("  }\n"));
        java.append("}\n");
        write(gen.resolve(pkg.replace('.', '/')).resolve("R.java"), java.toString().getBytes(StandardCharsets.UTF_8));
    }
}
