/*
 * Builds zip archives from folders, filters the entries of an existing archive into a new one, and
 * unpacks archives into a folder, all through Apache Commons Compress streams. The addFolderToZip
 * overloads check the home folder, store the exclusion flag in a static field and create the
 * archive in a new temp directory. They then walk the tree through addFilesToZip and addFolder,
 * which recurse until each regular file reaches the private addFile overloads. The stream-based
 * addFile writes every entry's bytes, and retainFilesInZip and removeFilesFromZip reuse it to copy
 * an entry's data straight out of an input archive.
 */
package com.garlania.service.business.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipUtil {

    /**
     * Shared by all callers: each addFolderToZip call sets it and addFolder reads it during that
     * call's walk, so the value from the latest call is the one that applies.
     */
    private static boolean useExclusions = false;
    /**
     * Folder names, matched exactly against the last path element, that addFolder skips together
     * with their whole subtree while useExclusions is on; files with these names are still added.
     */
    private static final List<String> exclusions = new ArrayList<>();
    static {
        exclusions.add("CVS");
        exclusions.add(".svn");
    }

   /**
    * Same as the three-argument overload with exclusions off, so CVS and .svn folders are
    * included.
    */
   public static File addFolderToZip(String home, String zipFileName) throws IOException {
        return addFolderToZip(home, zipFileName, false);
    }

   public static File addFolderToZip(String home, String zipFileName, boolean useExclusions) throws IOException {
        File fHome = new File(home);
        if(!fHome.isDirectory())
            throw new IllegalArgumentException("Not a folder!");

        ZipUtil.useExclusions = useExclusions;
        // Only the children of home are zipped, not home itself, because entry names are computed
        // relative to home.
        File[] listFiles = fHome.listFiles();

        File outFolder = FileUtil.createTempDirectory();
        String outFileName = outFolder.getCanonicalPath() + File.separatorChar + zipFileName;
        File outFile = new File(outFileName);
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(outFile));
        addFilesToZip(out, fHome, listFiles);
        out.flush();
        out.close();
        return outFile;
    }

   /**
    * Zips only the given files and folders, with entry names taken relative to home; unlike the
    * other overload, it marks both the temp folder and the archive for deletion when the JVM
    * exits.
    */
   public static File addFolderToZip(String home, String zipFileName, File[] files, boolean useExclusions) throws IOException {
        File fHome = new File(home);
        if(!fHome.isDirectory())
            throw new IllegalArgumentException("Not a folder!");

        ZipUtil.useExclusions = useExclusions;

        File outFolder = FileUtil.createTempDirectory();
        outFolder.deleteOnExit();
        String outFileName = outFolder.getCanonicalPath() + File.separatorChar + zipFileName;
        File outFile = new File(outFileName);
        outFile.deleteOnExit();
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(outFile));
        addFilesToZip(out, fHome, files);
        out.flush();
        out.close();
        return outFile;
    }

    /**
     * Regular files become entries, and anything else goes to addFolder, which recurses; folders
     * produce no entry of their own, so an empty folder leaves nothing in the archive.
     */
    private static void addFilesToZip(ZipArchiveOutputStream out, File fHome, File[] files) throws IOException {
        for (File file : files) {
            if(file.isFile())
                addFile(out, fHome, file);
            else
                addFolder(out, fHome, file);
        }
    }

    private static void addFolder(ZipArchiveOutputStream out, File fHome, File f) throws IOException {
        if(useExclusions && exclusions.contains(f.getName()))
            return;

        File[] listFiles = f.listFiles();
        for (File file : listFiles) {
            if(file.isFile())
                addFile(out, fHome, file);
            else
                addFolder(out, fHome, file);
        }
    }

    private static void addFile(ZipArchiveOutputStream out, File home, File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            // The entry name is the home-relative path that FileUtil.getRelativePath returns.
            String filePath = FileUtil.getRelativePath(home, f);
            addFile(out, filePath, in);
        }
    }

    /**
     * Public variant that names the entry with the file's absolute path instead of a relative one.
     */
    public static void addFile(ZipArchiveOutputStream out, File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            addFile(out, f.getAbsolutePath(), in);
        }
    }

    /**
     * Copies in 1024-byte chunks, so a 2500-byte input becomes writes of 1024, 1024 and 452 bytes;
     * the entry is opened before writing and closed afterwards, which finishes it before the next
     * one can start.
     */
    private static void addFile(ZipArchiveOutputStream out, String filePath, InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        out.putArchiveEntry(new ZipArchiveEntry(filePath));
        int len;
        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);

        out.closeArchiveEntry();
    }

    /**
     * Keeps only entries whose stored names are exactly in filesToRetain. After getNextEntry,
     * reading from zis yields only that entry's data, so handing zis to addFile copies one entry.
     * Only the name is carried over, and other entry attributes take their defaults.
     */
    public static void retainFilesInZip(File inZip, File outZip, Set<String> filesToRetain) throws IOException {
        try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inZip))) {
            try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(outZip))) {
                ArchiveEntry e;
                while ((e = zis.getNextEntry()) != null) {
                    if (filesToRetain.contains(e.getName())) {
                        addFile(zos, e.getName(), zis);
                    }
                }
            }
        }
    }

    /**
     * Inverse of retainFilesInZip: it copies every entry whose name is not in filesToRemove, so an
     * empty set copies the whole archive.
     */
    public static void removeFilesFromZip(File inZip, File outZip, Set<String> filesToRemove) throws IOException {
        try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inZip))) {
            try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(outZip))) {
                ArchiveEntry e;
                while ((e = zis.getNextEntry()) != null) {
                    if (!filesToRemove.contains(e.getName())) {
                        addFile(zos, e.getName(), zis);
                    }
                }
            }
        }
    }

    public static void extractToFolder(File inZip, File outFolder) throws IOException {
        try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inZip))) {
            byte[] buf = new byte[8192];
            // The canonical form resolves .. segments and symbolic links, so the startsWith check
            // below compares real locations.
            java.nio.file.Path basePath = outFolder.getCanonicalFile().toPath();
            ArchiveEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File f = new File(outFolder, e.getName());
                // An entry named ../x.txt resolves outside outFolder and aborts the whole
                // extraction with an IOException; any entries extracted before it stay on disk.
                if (!f.getCanonicalFile().toPath().startsWith(basePath)) {
                    throw new IOException("Zip entry is outside of the target folder: " + e.getName());
                }
                // A file already at the target path is deleted and then written again.
                if (f.exists()) {
                    f.delete();
                }
                // Each entry is written as a plain file, and this loop creates no parent
                // directories.
                try (FileOutputStream os = new FileOutputStream(f)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }
}
