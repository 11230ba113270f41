// A stand-in for the publisher's magazine server, used by the app's tests and its start command:
// this part reads the server's data folder (stubs/server/data) afresh at every call, so a change
// to the data shows at the next request.
package magazineserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.*;

final class MagazineData {
    private final File dir;

    MagazineData(File dir) {
        this.dir = dir;
    }

    /** One issue folder under issues/: issue.properties, cover.png and content.pdf or epub/. */
    record Issue(String folder, File dir, Properties p) {
        String get(String key) { return p.getProperty(key, ""); }
        boolean isEpub() { return new File(dir, "epub").isDirectory(); }
        String contentName() { return isEpub() ? "content.epub" : "content.pdf"; }
    }

    Properties props(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(dir, name);
        if (f.isFile())
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) { p.load(r); }
        return p;
    }

    String text(String name) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? Files.readString(f.toPath()).trim() : "";
    }

    /** Newest issue first. */
    List<Issue> issues() throws IOException {
        List<Issue> list = new ArrayList<>();
        File[] dirs = new File(dir, "issues").listFiles(File::isDirectory);
        for (File d : dirs == null ? new File[0] : dirs) {
            File p = new File(d, "issue.properties");
            if (p.isFile())
                list.add(new Issue(d.getName(), d, props("issues/" + d.getName() + "/issue.properties")));
        }
        list.sort(Comparator.comparing((Issue i) -> i.get("date")).reversed());
        return list;
    }

    Issue issue(String folder) throws IOException {
        for (Issue i : issues())
            if (i.folder().equals(folder)) return i;
        return null;
    }

    /** A file of banner/ by its exact name, or null. */
    File bannerFile(String name) {
        File[] files = new File(dir, "banner").listFiles(File::isFile);
        for (File f : files == null ? new File[0] : files)
            if (f.getName().equals(name)) return f;
        return null;
    }

    /** Modification time of the content: the PDF's, or the newest file's in the EPUB folder. */
    long contentModified(Issue i) throws IOException {
        if (!i.isEpub()) return new File(i.dir(), "content.pdf").lastModified();
        long newest = 0;
        for (Path p : epubFiles(i)) newest = Math.max(newest, p.toFile().lastModified());
        return newest;
    }

    /** The content's bytes: the PDF as it is, the EPUB folder zipped (same bytes while files don't change). */
    byte[] content(Issue i) throws IOException {
        if (!i.isEpub()) {
            File pdf = new File(i.dir(), "content.pdf");
            return pdf.isFile() ? Files.readAllBytes(pdf.toPath()) : null;
        }
        Path root = new File(i.dir(), "epub").toPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path p : epubFiles(i)) {
                String name = root.relativize(p).toString().replace(File.separatorChar, '/');
                byte[] bytes = Files.readAllBytes(p);
                ZipEntry e = new ZipEntry(name);
                e.setTime(p.toFile().lastModified());
                if (name.equals("mimetype")) { // first and uncompressed, as EPUB wants
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(bytes.length);
                    e.setCrc(crc.getValue());
                }
                zip.putNextEntry(e);
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The EPUB folder's files, mimetype first, the rest by path. */
    private List<Path> epubFiles(Issue i) throws IOException {
        Path root = new File(i.dir(), "epub").toPath();
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing((Path p) -> !p.getFileName().toString().equals("mimetype"))
                            .thenComparing(p -> root.relativize(p).toString()))
                    .toList();
        }
    }
}
