/*
 * Unpacks the app's AARs and compiles all of their resources in one pass, in a fixed order. Each
 * AAR is unzipped once into aars/x, and its jars go into classes or test-classes. The old family's
 * res is then copied into aars/oldres and edited there. Next come style clones and twin attrs,
 * which depend on the edited copies. After that aapt writes R sources and resources.ap_. Last, the
 * old packages' R files are patched from the same three sets: renamed, clonedStyles and twinAttrs.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Build step (run by exec-maven-plugin, JDK only): puts the classes of every AAR on the class path
 * and runs one aapt over the app's res and every AAR's res, making each package's R and the
 * resource .ap_ that Robolectric loads. The support-library family's res (android.support.*) is
 * rewritten first so it can share one table with androidx/material: attrs that the new family
 * also defines become plain references, colliding layouts get the prefix "sup_", the styles that
 * use them are cloned under "Sup_", and the old family's R points its layout names at the copies.
 * A theme attr that names such a style (alertDialogStyle, searchViewStyle, actionModeStyle) gets an
 * old-family twin "sup_<attr>", set beside it in the old family's themes and read through the old R,
 * so one theme serves both families' dialogs, search views and action modes.
 * Usage: java build/PrepareAndroid.java BASEDIR TARGETDIR
 */
public class PrepareAndroid {
    /**
     * Used for renamed layout files, twin attr names and the R fields they feed, while
     * STYLE_PREFIX names the style clones.
     */
    static final String PREFIX = "sup_";
    static final String STYLE_PREFIX = "Sup_";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        Path aarDir = target.resolve("aars");
        Path work = aarDir.resolve("x");
        List<Path> mainAars = list(aarDir.resolve("main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // A test AAR whose file name is also in main is skipped, so its classes land only in
        // classes.
        List<Path> testAars = list(aarDir.resolve("test")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        // Only res directories that hold at least one file are kept. packages feeds
        // --extra-packages, and oldPackages chooses which R files get patched.
        List<Path> oldRes = new ArrayList<>(), newRes = new ArrayList<>();
        Set<String> packages = new TreeSet<>(), oldPackages = new TreeSet<>();
        for (Path aar : mainAars) {
            Path dir = unpack(aar, work, target.resolve("classes"));
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            Path res = dir.resolve("res");
            if (pkg != null) packages.add(pkg);
            // An AAR with no manifest package counts as new family.
            boolean old = pkg != null && pkg.startsWith("android.support");
            if (old) oldPackages.add(pkg);
            if (Files.isDirectory(res) && hasFiles(res)) (old ? oldRes : newRes).add(res);
        }
        for (Path aar : testAars) unpack(aar, work, target.resolve("test-classes"));

        // the old family's res, rewritten to live beside the new family's
        Path rewritten = aarDir.resolve("oldres");
        // Cleared on every run because rewriteOld moves files inside the copies, and copyTree
        // never deletes. Leftover sup_ files would otherwise sit beside a fresh copy and be
        // compiled again.
        deleteTree(rewritten);
        Set<String> newAttrs = new HashSet<>(), newLayouts = new HashSet<>();
        for (Path r : newRes) collectDefinitions(r, newAttrs, newLayouts);
        Set<String> renamed = new TreeSet<>();
        List<Path> oldCopies = new ArrayList<>();
        for (Path r : oldRes) {
            // The copy is named after the AAR's unpack directory, so two AARs never share a copy.
            Path copy = rewritten.resolve(r.getParent().getFileName().toString());
            copyTree(r, copy);
            oldCopies.add(copy);
            for (Path f : files(copy)) {
                String dirName = f.getParent().getFileName().toString();
                String name = f.getFileName().toString().replaceFirst("\\.xml$", "");
                // Matching is by bare name across every layout* qualifier directory. For example,
                // abc_x in the old layout-v21 and in the new layout makes abc_x renamed everywhere
                // in the old family.
                if (dirName.startsWith("layout") && newLayouts.contains(name)) renamed.add(name);
            }
        }
        Map<String, String> clonedStyles = new TreeMap<>();
        // Must run before cloneStyles, which finds users of renamed layouts by the "@layout/sup_"
        // text this step writes.
        for (Path copy : oldCopies) rewriteOld(copy, newAttrs, renamed);
        cloneStyles(oldCopies, renamed, clonedStyles, rewritten.resolve("clones/values/sup_styles.xml"));
        Set<String> twinAttrs = new TreeSet<>();
        // Needs the complete clonedStyles map, so it runs only after every clone is known.
        for (Path copy : oldCopies) twinThemeAttrs(copy, clonedStyles, twinAttrs);
        writeTwinAttrs(twinAttrs, rewritten.resolve("clones/values/sup_attrs.xml"));

        // one aapt run
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        for (Path r : newRes) { cmd.add("-S"); cmd.add(r.toString()); }
        for (Path r : oldCopies) { cmd.add("-S"); cmd.add(r.toString()); }
        // The clones directory exists only when cloneStyles or writeTwinAttrs had something to
        // write.
        if (Files.exists(rewritten.resolve("clones"))) { cmd.add("-S"); cmd.add(rewritten.resolve("clones").toString()); }
        Set<String> extra = new TreeSet<>(packages);
        extra.add("unnamed");
        extra.remove("com.jaldavel.android");
        cmd.add("--extra-packages");
        // With -m, aapt writes one R.java for each colon-separated package listed here, besides
        // the manifest's own.
        cmd.add(String.join(":", extra));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failing aapt stops the build before any R file is patched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // the old family's R: renamed layouts and cloned styles keep their old names
        for (String pkg : oldPackages) {
            // For example, android.support.v7.appcompat maps to
            // android/support/v7/appcompat/R.java. A package that got no R file is skipped.
            Path r = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            if (Files.exists(r)) patchR(r, renamed, clonedStyles, twinAttrs);
        }
        System.out.println("PrepareAndroid: " + mainAars.size() + " AARs, " + renamed.size() + " layouts renamed, "
                + clonedStyles.size() + " styles cloned");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory yields an empty list rather than an error. Sorting keeps the unpack
        // order the same from run to run.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static List<Path> files(Path dir) throws IOException {
        // Recursive, regular files only, in sorted order. Files.walk fails on a missing directory,
        // so callers check first.
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static boolean hasFiles(Path dir) throws IOException { return !files(dir).isEmpty(); }

    /** Unzips an AAR once, and its classes.jar and libs/*.jar into classesDir. */
    static Path unpack(Path aar, Path work, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = work.resolve(name);
        // The stamp lives in classesDir, so deleting that directory forces the AAR to be unpacked
        // again.
        Path stamp = classesDir.resolve(".aar-" + name);
        // With the stamp present, both unzip steps are skipped and the work directory is returned
        // as it was left.
        if (Files.exists(stamp)) return dir;
        // Clears a work directory left half-written by a run that failed before creating its
        // stamp.
        deleteTree(dir);
        unzip(aar, dir);
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) for (Path j : files(dir.resolve("libs"))) if (j.toString().endsWith(".jar")) jars.add(j);
        // Jars share one output tree; a class path seen twice keeps the copy from the later jar.
        for (Path j : jars) unzip(j, classesDir);
        // Created last, so a failure partway through leaves no stamp and the next run redoes this
        // AAR.
        Files.createFile(stamp);
        return dir;
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the target directory, such as "../x", is
                // not written.
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // The ends-with test matches both classes and test-classes, so jar META-INF
                // entries never reach the class directories. An AAR's own META-INF still unpacks
                // into the work directory.
                if (e.getName().startsWith("META-INF/") && into.getFileName().toString().endsWith("classes")) continue;
                Files.createDirectories(out.getParent());
                // Copies the current entry's bytes from the zip stream; REPLACE_EXISTING lets a
                // later entry or jar overwrite an earlier one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // A plain text search that takes the first package="..." in the file; the XML is not
        // parsed.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void copyTree(Path from, Path to) throws IOException {
        for (Path f : files(from)) {
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so directories are empty by
            // the time they are deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Uses the default factory, which is not namespace-aware, so "android:" stays part of the
        // name text that later checks read.
        return dbf.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        Files.createDirectories(f.getParent());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // The default transformer copies the DOM as is, without re-indenting it.
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    static List<Element> children(Element e, String tag) {
        List<Element> out = new ArrayList<>();
        // Only direct element children are collected; a null tag matches every element.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) out.add((Element) n);
        return out;
    }

    /** attrs the new family defines (with a format or values), and its layout names. */
    static void collectDefinitions(Path res, Set<String> attrs, Set<String> layouts) throws Exception {
        for (Path f : files(res)) {
            String dirName = f.getParent().getFileName().toString();
            // Every file under a layout* directory counts, whatever its qualifier.
            if (dirName.startsWith("layout")) layouts.add(f.getFileName().toString().replaceFirst("\\.xml$", ""));
            if (!dirName.startsWith("values") || !f.toString().endsWith(".xml")) continue;
            // getElementsByTagName reaches attrs at any depth, so top-level attrs and attrs inside
            // declare-styleable are both collected.
            NodeList nl = parse(f).getElementsByTagName("attr");
            for (int i = 0; i < nl.getLength(); i++) {
                Element a = (Element) nl.item(i);
                if (isDefinition(a)) attrs.add(a.getAttribute("name"));
            }
        }
    }

    static boolean isDefinition(Element attr) {
        // An attr is a definition only with a format or some child element, such as enum or flag.
        // A bare <attr name="x"/> is just a use.
        return !attr.getAttribute("name").startsWith("android:")
                && (attr.hasAttribute("format") || !children(attr, null).isEmpty());
    }

    static void rewriteOld(Path res, Set<String> newAttrs, Set<String> renamed) throws Exception {
        Pattern ref = Pattern.compile("@layout/([A-Za-z0-9_]+)");
        for (Path f : files(res)) {
            String dirName = f.getParent().getFileName().toString();
            String fileName = f.getFileName().toString();
            Path out = f;
            // For example, layout/abc_x.xml is moved to layout/sup_abc_x.xml before any text is
            // rewritten.
            if (dirName.startsWith("layout") && renamed.contains(fileName.replaceFirst("\\.xml$", ""))) {
                out = f.resolveSibling(PREFIX + fileName);
                Files.move(f, out);
            }
            // Non-XML files can be renamed but are never edited.
            if (!fileName.endsWith(".xml")) continue;
            String text = Files.readString(out);
            Matcher m = ref.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String n = m.group(1);
                // quoteReplacement is needed because appendReplacement treats $ and backslash
                // specially. For example, "@layout/abc_x" becomes "@layout/sup_abc_x" in any XML
                // file, including style items in values.
                m.appendReplacement(sb, Matcher.quoteReplacement("@layout/" + (renamed.contains(n) ? PREFIX + n : n)));
            }
            m.appendTail(sb);
            // Written back even when nothing matched.
            Files.writeString(out, sb.toString());
            if (!dirName.startsWith("values")) continue;
            Document d = parse(out);
            boolean changed = false;
            NodeList nl = d.getElementsByTagName("attr");
            // The NodeList is live, so removing attrs while walking forward would skip entries;
            // walking backward keeps indexes valid.
            for (int i = nl.getLength() - 1; i >= 0; i--) {
                Element a = (Element) nl.item(i);
                if (!isDefinition(a) || !newAttrs.contains(a.getAttribute("name"))) continue;
                changed = true;
                // Inside a declare-styleable the entry stays but becomes a bare reference, so the
                // styleable keeps its slot. A top-level duplicate is dropped outright, since the
                // new family supplies it.
                if (((Element) a.getParentNode()).getTagName().equals("declare-styleable")) {
                    a.removeAttribute("format");
                    while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                } else {
                    a.getParentNode().removeChild(a);
                }
            }
            if (changed) write(d, out);
        }
    }

    /** Clones, under STYLE_PREFIX, each old style that names a renamed layout, and every style below it. */
    static void cloneStyles(List<Path> oldRes, Set<String> renamed, Map<String, String> cloned, Path out) throws Exception {
        Map<String, Element> styles = new LinkedHashMap<>();
        for (Path r : oldRes) for (Path f : files(r)) {
            // Only the unqualified values directory is scanned. The first definition of a name
            // wins, in oldRes order and sorted file order.
            if (!f.getParent().getFileName().toString().equals("values") || !f.toString().endsWith(".xml")) continue;
            for (Element s : children(parse(f).getDocumentElement(), "style")) styles.putIfAbsent(s.getAttribute("name"), s);
        }
        boolean grew = true;
        // Repeats until a pass adds nothing, because a child style may come before its parent in
        // the map. For example, with A using @layout/sup_x and B having parent A: if B comes
        // first, the first pass clones only A, and the second pass clones B.
        while (grew) {
            grew = false;
            for (Element s : styles.values()) {
                String name = s.getAttribute("name");
                if (cloned.containsKey(name)) continue;
                boolean uses = false;
                for (Element item : children(s, "item"))
                    for (String n : renamed) if (item.getTextContent().trim().equals("@layout/" + PREFIX + n)) uses = true;
                String parent = parentOf(s);
                if (uses || (parent != null && cloned.containsKey(parent))) {
                    // For example, Base.Widget.Foo becomes Sup_Base_Widget_Foo. The name has no
                    // dot, so no parent is implied from the name.
                    cloned.put(name, STYLE_PREFIX + name.replace('.', '_'));
                    grew = true;
                }
            }
        }
        // With no clones, no file is written and clones may not exist.
        if (cloned.isEmpty()) return;
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = d.createElement("resources");
        d.appendChild(root);
        for (Map.Entry<String, String> e : cloned.entrySet()) {
            Element s = (Element) d.importNode(styles.get(e.getKey()), true);
            String parent = parentOf(styles.get(e.getKey()));
            s.setAttribute("name", e.getValue());
            // The parent is always made explicit, since the clone's name no longer implies it. A
            // cloned parent is swapped for its clone, so A.B with A cloned gets parent
            // @style/Sup_A.
            if (parent != null) s.setAttribute("parent", cloned.containsKey(parent) ? "@style/" + cloned.get(parent) : "@style/" + parent);
            root.appendChild(s);
        }
        write(d, out);
    }

    /** Beside each theme item that names a cloned style, sets its old-family twin attr to the clone. */
    static void twinThemeAttrs(Path res, Map<String, String> cloned, Set<String> twins) throws Exception {
        for (Path f : files(res)) {
            // Unlike cloneStyles, every values* directory is edited, qualified or not.
            if (!f.getParent().getFileName().toString().startsWith("values") || !f.toString().endsWith(".xml")) continue;
            Document d = parse(f);
            boolean changed = false;
            // children returns a snapshot, so twin items appended to s are not visited again in
            // the same loop.
            for (Element s : children(d.getDocumentElement(), "style")) for (Element item : children(s, "item")) {
                // For example, "@style/AlertDialog.AppCompat" is looked up as
                // "AlertDialog.AppCompat". Items with a prefixed name such as
                // android:windowBackground are skipped.
                String name = item.getAttribute("name"), value = item.getTextContent().trim().replaceFirst("^@style/", "");
                if (name.contains(":") || !cloned.containsKey(value)) continue;
                Element twin = d.createElement("item");
                // For example, alertDialogStyle pointing at a cloned style gains
                // sup_alertDialogStyle pointing at that clone, in the same theme.
                twin.setAttribute("name", PREFIX + name);
                twin.setTextContent("@style/" + cloned.get(value));
                s.appendChild(twin);
                twins.add(name);
                changed = true;
            }
            if (changed) write(d, f);
        }
    }

    static void writeTwinAttrs(Set<String> twins, Path out) throws Exception {
        // Each twin item names an attr that nothing else defines, so each one is declared here as
        // a reference attr.
        if (twins.isEmpty()) return;
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = d.createElement("resources");
        d.appendChild(root);
        for (String name : twins) {
            Element a = d.createElement("attr");
            a.setAttribute("name", PREFIX + name);
            a.setAttribute("format", "reference");
            root.appendChild(a);
        }
        write(d, out);
    }

    static String parentOf(Element style) {
        if (style.hasAttribute("parent")) {
            // "@style/X" becomes "X" and "@android:style/X" becomes "android:X". An empty
            // parent="" means no parent, giving null.
            String p = style.getAttribute("parent").replaceFirst("^@style/", "").replaceFirst("^@android:style/", "android:");
            return p.isEmpty() ? null : p;
        }
        String n = style.getAttribute("name");
        // With no parent attribute, the parent comes from the name: "A.B.C" gives "A.B". A name
        // with no dot, or only a leading dot, gives null.
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : null;
    }

    static void patchR(Path r, Set<String> renamed, Map<String, String> cloned, Set<String> twins) throws IOException {
        String text = Files.readString(r);
        // Field abc_x takes the id of sup_abc_x, and attr field alertDialogStyle takes the id of
        // sup_alertDialogStyle.
        text = repoint(text, "layout", renamed.stream().collect(Collectors.toMap(n -> n, n -> PREFIX + n)));
        text = repoint(text, "attr", twins.stream().collect(Collectors.toMap(n -> n, n -> PREFIX + n)));
        Map<String, String> styleFields = new HashMap<>();
        // R field names use underscores for dots, so the key Base.Widget becomes field
        // Base_Widget, which takes the value of Sup_Base_Widget.
        for (Map.Entry<String, String> e : cloned.entrySet()) styleFields.put(e.getKey().replace('.', '_'), e.getValue());
        text = repoint(text, "style", styleFields);
        Files.writeString(r, text);
    }

    /** In R's inner class kind, gives each field in names the value of the field it maps to. */
    static String repoint(String text, String kind, Map<String, String> names) {
        // Finds the class body by a lazy match up to a newline, four spaces and "}", which relies
        // on how aapt indents R.java. A class that is absent leaves the text unchanged.
        Matcher cls = Pattern.compile("public static final class " + kind + " \\{(.*?)\n    \\}", Pattern.DOTALL).matcher(text);
        if (!cls.find()) return text;
        String body = cls.group(1);
        Map<String, String> values = new HashMap<>();
        Matcher f = Pattern.compile("public static final int ([A-Za-z0-9_]+)=(0x[0-9a-f]+);").matcher(body);
        while (f.find()) values.put(f.group(1), f.group(2));
        StringBuffer sb = new StringBuffer();
        f = Pattern.compile("public static final int ([A-Za-z0-9_]+)=(0x[0-9a-f]+);").matcher(body);
        while (f.find()) {
            String to = names.get(f.group(1));
            // When the target field is missing, the field keeps its own value.
            String v = to != null && values.containsKey(to) ? values.get(to) : f.group(2);
            f.appendReplacement(sb, "public static final int " + f.group(1) + "=" + v + ";");
        }
        f.appendTail(sb);
        // Only the class body is spliced back; the rest of R.java stays as written.
        return text.substring(0, cls.start(1)) + sb + text.substring(cls.end(1));
    }
}
