package com.garlania.service.business.util;

import com.garlania.data.util.StringUtilities;
import com.garlania.service.business.legacy.eclipse.FileLocator;
import com.garlania.service.business.legacy.eclipse.IPath;
import com.garlania.service.business.legacy.eclipse.Path;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);
    private static final String UPDATE_DOWNLOAD_DIR = "updates";

    /**
     * The destination comes first. An existing destination file is overwritten.
     */
    public static void copyFile(File destFile, File sourceFile) throws IOException
    {
        if (!destFile.exists())
        {
            destFile.getParentFile().mkdirs();
        }

        try (
                FileInputStream fileInputStream = new FileInputStream(sourceFile);
                FileChannel source = fileInputStream.getChannel();
                FileOutputStream fileOutputStream = new FileOutputStream(destFile);
                FileChannel destination = fileOutputStream.getChannel()
        )
        {
            // Copies from position 0 as many bytes as the source reports when opened.
            destination.transferFrom(source, 0, source.size());
        }
    }

    /**
     * Copies the input file to the specified destFolderName;
     *
     * @param file           the input file;
     * @param destFolderName the name of the destination folder;
     * @throws IOException if the input file could not be copied to the specified folder;
     */
    public static void copyFileToFolder(IPath file, String destFolderName) throws IOException
    {
        File jarSource = file.toFile();
        File jarDest = new File(destFolderName, jarSource.getName());

        copyFile(jarDest, jarSource);
    }

    /**
     * Returns the first name with no existing PNG. For example, "img" tries "img1", then "img2".
     */
    public static String getFileName(final String modelFolder, String imageName)
    {
        File f = new File(modelFolder, imageName + ".png");
        while (f.exists())
        {
            imageName = getNewName(imageName);
            f = new File(modelFolder, imageName + ".png");
        }
        return imageName + ".png";
    }

    /**
     * Everything from the first digit must be an integer. "img9" gives "img10", but "a1b" makes
     * parseInt throw.
     */
    private static String getNewName(String name)
    {
        int i = 0;
        for (; i < name.length() && !Character.isDigit(name.charAt(i)); i++)
        {
        }
        String substring = name.substring(i);
        int newIndex = ("".equals(substring) ? 1 : Integer.parseInt(substring) + 1);
        return name.substring(0, i) + newIndex;
    }

    public static File createTempDirectory() throws IOException
    {
        // Reserves a unique name, deletes the file, and creates a directory under the same name.
        File temp = File.createTempFile("xjal", "tempdir");
        if (!temp.delete())
        {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }
        if (!(temp.mkdir()))
        {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return temp;
    }

    public static File createTempFile(String prefix, String suffix) throws IOException
    {
        return File.createTempFile(prefix, suffix);
    }

    /**
     * Delete the specified file. If the file is a directory, it will, as a side-effect,
     * delete the dir and all their contents (including sub-directories);
     *
     * @param file the file to be deleted;
     * @return true if the file was deleted, false otherwise;
     */
    public static boolean deleteFile(File file)
    {
        // Children are deleted first, since a non-empty directory cannot be deleted. The result
        // reflects only the top-level delete.
        if (file.isDirectory())
        {
                File[] files = file.listFiles();
                for (File child : files)
                {
                        deleteFile(child);
                }
        }
        return file.delete();
    }

    /**
     * Read the content of the text file specified by fileName and return the result
     * in the form of a String.
     *
     * @param fileName the name of the file to be read;
     * @return the content of the text file. Empty string if no content was found;
     */
    public static String readTextFile(String fileName)
    {
        // Every line, including the last, ends with "\n". A read error returns whatever was read
        // so far.
        StringBuilder returnValue = new StringBuilder();

        try (
                FileReader file = new FileReader(fileName);
                BufferedReader reader = new BufferedReader(file)
        )
        {
            String line = "";

            while ((line = reader.readLine()) != null)
            {
                returnValue.append(line).append("\n");
            }
        } catch (Exception ignored)
        {
            //this is not critical
        }

        return returnValue.toString();
    }

    private static String inputStreamToString(InputStream input)
    {
        char[] buffer = new char[5000];
        int rsz;
        StringBuilder out = new StringBuilder();

        // Decodes as UTF-8. A read error returns the text read so far.
        try (
                Reader in = new InputStreamReader(input, StandardCharsets.UTF_8)
        )
        {
            while (true)
            {
                rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                {
                    break;
                }

                out.append(buffer, 0, rsz);
            }
        } catch (IOException ignored)
        {
            //this is not critical
        }

        return out.toString();
    }

    /**
     * Writes a textfile named fileName with the specified String.
     *
     * @param fileName the name of the file to be created;
     * @param s        the String to be written;
     * @throws RuntimeException if the file was not created or not written;
     */
    public static void writeTextFile(String fileName, String s)
    {
        try
        {
            try (
                    FileWriter output = new FileWriter(fileName);
                    BufferedWriter writer = new BufferedWriter(output)
            )
            {
                writer.write(s);
            }
        } catch (Exception e)
        {
            // Any failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Find the file with the specified full path in the bundle specified.
     *
     * @param bundle   The source bundle
     * @param fullPath path to specified bundle
     * @return a URL pointing to the file or null if it was not found;
     */
    public static URL findFile(final Bundle bundle, final String fullPath)
    {
        return FileUtil.findFile(bundle, fullPath, false);
    }

    /**
     * Find the file with the specified full path in the bundle specified.
     *
     * @param bundle          the bundle containing the file
     * @param fullPath        the full path to the file
     * @param ignoreException specifies if to dump trace of exceptions
     * @return the URL pointing to the file or <b>null</b> if it wasn't found
     */
    public static URL findFile(final Bundle bundle, final String fullPath, final boolean ignoreException)
    {
        try
        {
            // Both a missing file and any exception from lookup or resolve return null.
            URL url = FileLocator.find(bundle, new Path(fullPath), null);
            if (url == null)
            {
                return null;
            }

            return FileLocator.resolve(url);
        } catch (Exception e)
        {
            if (!ignoreException)
            {
                LOGGER.debug("Exception", e);
            }
            return null;
        }
    }

    /**
     * Removes the trailing file separator, if any, from the specified file name.
     *
     * @param fileName the name to be "cleared"
     * @return the file name without a trailing separator
     */
    public static String removeTrailingFileSeparator(String fileName)
    {
        // Removes only one separator, so "a//" becomes "a/".
        if (fileName.endsWith(File.separator))
        {
            return fileName.substring(0, fileName.length() - 1);
        }

        return fileName;
    }

    public static String addTrailingFileSeparator(String fileName)
    {
        if (fileName.endsWith(File.separator))
        {
            return fileName;
        }

        return fileName.concat(File.separator);
    }

    /**
     * Returns a string assuming that the home parameter represents
     * the working directory, with the same semantics as java.user.dir.
     * The return value then informs how to have a "relative path" from
     * home to file.
     *
     * @param home The base directory of the relative path
     * @param file The file we want to innvestigate
     * @return the relative path between home and file
     */
    public static String getRelativePath(File home, File file)
    {
        // Both paths are canonical, so links and ".." are resolved before comparing.
        List<String> homelist = getPathList(home);
        List<String> filelist = getPathList(file);
        return matchPathLists(homelist, filelist);
    }

    public static String getRelativePath(String home, String file)
    {
        return getRelativePath(new File(home), new File(file));
    }

    /**
     * Convenience method
     */
    public static String getCanonicalPath(String file) throws IOException
    {
        return new File(file).getCanonicalPath();
    }

    /**
     * Convenience method
     */
    public static String getFileName(String file)
    {
        return new File(file).getName();
    }

    /**
     * Builds the relative path from two path lists ordered from the leaf up to the root.
     */
    static String matchPathLists(List<String> homeList, List<String> fileList)
    {
        String result;
        // quick case - it's the same path.
        if (homeList.equals(fileList))
        {
            return ".";
        }
        StringBuilder builder = new StringBuilder();
        // Lists run leaf first, so the common root is stripped from the end. For example, home
        // /a/b and file /a/c/d give "../c/d", and file /a gives "..".
        int homeIndex = homeList.size() - 1;
        int fileIndex = fileList.size() - 1;
        // first eliminate common root
        while (homeIndex >= 0 && fileIndex >= 0 && homeList.get(homeIndex).equals(fileList.get(fileIndex)))
        {
            homeIndex--;
            fileIndex--;
        }
        // for each remaining level in the home path, add a ..
        for (; homeIndex >= 0; homeIndex--)
        {
            builder.append("..").append(File.separator);
        }
        // for each level in the file path, add the path
        for (; fileIndex >= 1; fileIndex--)
        {
            builder.append(fileList.get(fileIndex)).append(File.separator);
        }
        if (fileIndex >= 0)
        {
            builder.append(fileList.get(fileIndex));
        }
        else
        {
            // the file is an ancestor of home: drop the trailing separator
            builder.setLength(builder.length() - File.separator.length());
        }
        result = builder.toString();
        return result;
    }

    /**
     * Returns the names of the canonical path elements, from the file itself up to the root.
     */
    static List<String> getPathList(File f)
    {
        try
        {
            List<String> list = new ArrayList<>();
            // Lists end with the root element's name, and the parent of the root is null.
            File current = f.getCanonicalFile();
            while (current != null)
            {
                list.add(current.getName());
                current = current.getParentFile();
            }
            return list;
        } catch (IOException e)
        {
            return null;
        }
    }

    public static void openExplorerWithFileSelected(String filePath)
    {
        try
        {
            // Asks Windows Explorer to open the folder with the file selected. Launch failures are
            // silently ignored.
            Runtime.getRuntime().exec(new String[]{"explorer.exe", "/select,", filePath});
        } catch (IOException e)
        {
        }
    }

    public static void openExplorerWithFolder(String folderName)
    {
        try
        {
            Runtime.getRuntime().exec(new String[]{"explorer.exe", folderName});
        } catch (IOException e)
        {
        }
    }

    public static String getAlxHome() {
        String home = System.getProperty("alxWorkspaceDir");
        // A missing or empty alxWorkspaceDir falls back to user.home.
        if (StringUtilities.isEmpty(home)) {
            return System.getProperty("user.home");
        }
        return home;
    }

    public static String getAlxDir() {
        // The edition is appended with no separator, so "-pro" gives ".anyLogistix3-pro".
        String postfix = System.getProperty("productEdition") == null ? "" : System.getProperty("productEdition");
        return getAlxHome() + "/.anyLogistix3" + postfix;
    }
    
    public static String getAlxTempDir() {
        // The suffix is inserted before "/tempdir" with no separator added, so it must carry its
        // own.
        return getAlxDir() + System.getProperty("alxTempPathSuffix", "") + "/tempdir";
    }
    
    public static String getAlxConfigDir() {
        return getAlxDir() + System.getProperty("alxConfigPropertiesSuffix", "");
    }

    public static java.nio.file.Path getDatasourceDir() {
        java.nio.file.Path alxDir = Paths.get(FileUtil.getAlxDir());
        String alxDatasourcePathSuffix = System.getProperty("alxDatasourcePathSuffix", null);
        if (alxDatasourcePathSuffix == null || alxDatasourcePathSuffix.isBlank()) {
            return alxDir.resolve("datasource");
        } else {
            return alxDir.resolve(toRelativeSuffix(alxDatasourcePathSuffix)).resolve("datasource");
        }
    }

    private static String toRelativeSuffix(String suffix) {
        if (suffix == null || suffix.isBlank()) return "";
        // Leading slashes and backslashes are stripped, since resolving an absolute path would
        // replace alxDir. For example, "\custom" resolves to alxDir/custom/datasource.
        return suffix.replaceFirst("^[\\\\/]+", "");
    }

    public static java.nio.file.Path getDownloadFilePath()
    {
        return java.nio.file.Path.of(FileUtil.getAlxDir()).resolve(UPDATE_DOWNLOAD_DIR);
    }
}
