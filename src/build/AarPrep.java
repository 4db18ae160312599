// Build helper, run by exec-maven-plugin (java src/build/AarPrep.java ...), JDK only.
//   unpack <aarDir> <outDir>   extracts every .aar under aarDir next to itself and unzips its classes.jar and libs/*.jar into outDir
//   aapt <aarDir> [--skip-res <regex>] <aapt command...>
//                              runs the aapt command with -S <aar>/res for each extracted AAR that has res (unless its path matches
//                              the regex) and --extra-packages for each AAR whose R.txt is not empty; creates the -J folder first
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Finds every .aar under the directory, in sorted path order, and extracts each into a sibling
 * folder. A folder is re-extracted only when it is missing or older than its archive. After that
 * shared step, unpack merges the jars into one output folder. The aapt mode adds resource folders
 * and package names to the given command, runs it and exits with its status. unzip stamps the
 * folder's time, and the staleness check on later runs relies on that stamp.
 */
public class AarPrep {
    public static void main(String[] args) throws Exception {
        // args[0] picks the mode and args[1] is the AAR folder in both modes; a missing folder
        // gives an empty list, not an error.
        Path aarDir = Paths.get(args[1]);
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(aarDir)) {
            try (Stream<Path> s = Files.walk(aarDir)) {
                s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
            }
        }
        List<Path> dirs = new ArrayList<>();
        for (Path aar : aars) {
            // Only a trailing ".aar" is cut, so libs/foo.aar becomes libs/foo.
            Path dir = Paths.get(aar.toString().replaceAll("\\.aar$", ""));
            if (!Files.isDirectory(dir) || Files.getLastModifiedTime(dir).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                unzip(aar, dir);
            }
            dirs.add(dir);
        }
        if (args[0].equals("unpack")) {
            Path out = Paths.get(args[2]);
            for (Path dir : dirs) {
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                    }
                }
                // All jars land in the same folder, where a later entry with the same path
                // replaces an earlier one; classes.jar comes first, then libs jars in sorted
                // order.
                for (Path jar : jars) unzip(jar, out);
            }
            return;
        }
        int i = 2;
        String skip = null;
        // --skip-res is recognised only right after the folder and only with a value after it;
        // otherwise the command starts at args[2].
        if (args.length > 3 && args[2].equals("--skip-res")) {
            skip = args[3];
            i = 4;
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(args).subList(i, args.length));
        Set<String> packages = new TreeSet<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path dir : dirs) {
            // Slashes are normalised so one regex behaves the same on every OS; find() matches
            // anywhere in the path, e.g. "support" matches "com/support-v4".
            String rel = aarDir.relativize(dir).toString().replace(File.separatorChar, '/');
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && (skip == null || !Pattern.compile(skip).matcher(rel).find())) {
                cmd.add("-S");
                cmd.add(res.toString());
            }
            Path rtxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            // Only AARs with a non-empty R.txt and a package attribute count; the TreeSet sorts
            // the names and drops duplicates before they are joined with ':'.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(manifest)) {
                Matcher m = pkg.matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
                if (m.find()) packages.add(m.group(1));
            }
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        int j = cmd.indexOf("-J");
        // The value after -J is taken as the folder; a -J with nothing after it makes get throw.
        if (j >= 0) Files.createDirectories(Paths.get(cmd.get(j + 1)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Passing aapt's exit code on lets a failed aapt fail the build.
        System.exit(p.waitFor());
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = out.resolve(e.getName()).normalize();
                // Entries whose normalised path lands outside the output folder, such as "../x",
                // are skipped.
                if (!target.startsWith(out.normalize())) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Stamping the folder with the current time after all entries are written makes it newer
        // than its archive, so the next run skips it.
        Files.setLastModifiedTime(out, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis()));
    }
}
