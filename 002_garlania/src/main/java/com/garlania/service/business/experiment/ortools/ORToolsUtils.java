/*
 * Loads the OR-Tools native libraries at most once per JVM. The static loadLibraries delegates to
 * a lazily created singleton, and its doLoad records success in loadComplete so later calls return
 * at once. Both methods are synchronized, so concurrent callers are serialized on the class lock
 * and then on the instance lock.
 */
package com.garlania.service.business.experiment.ortools;

import com.garlania.OSUtils;
import com.garlania.OperatingSystem;
import com.garlania.service.business.util.FileUtil;
import com.google.ortools.Loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that helps to deal with Google OR-TOOLS library.
 */
public class ORToolsUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ORToolsUtils.class);
    /**
     * Holder idiom: the singleton is created only on first access, and class initialization
     * guarantees that exactly one instance is created.
     */
    private static class InstanceHolder {
        public static final ORToolsUtils INSTANCE = new ORToolsUtils();
    }

    /**
     * Stays false if loading throws, so the next call tries again.
     */
    private volatile boolean loadComplete = false;

    /**
     * Constructor. Should not be invoked directly.
     */
    private ORToolsUtils() {
    }

    /**
     * Loads ORTools libraries.
     */
    public static synchronized void loadLibraries() {
        // Holds the class lock while calling the instance method, so only one thread can reach
        // doLoad at a time.
        InstanceHolder.INSTANCE.doLoad();
    }


    private synchronized void doLoad() {
        // After one successful load, repeated calls return here without loading again.
        if (loadComplete){
            return;
        }

        // The OR-Tools jar on the classpath carries the native libraries of each platform and loads
        // them itself; none are packed beside this class.
        Loader.loadNativeLibraries();
        loadComplete = true;
        LOGGER.info("ORTools library loading complete");
    }

    private String[] defineLibrariesBy(OperatingSystem os) {
        String[] files;
        switch (os) {
            case WINDOWS:
                files = new String[]{"jniortools.dll"};
                break;
            case LINUX:
                files = new String[]{"libortools.so.9", "libjniortools.so"};
                break;
            case MACOSX:
                files = new String[]{"libortools.9.dylib", "libjniortools.dylib"};
                break;
            default:
                files = new String[]{};
                break;
        }
        return files;
    }

    private void loadLibraries(String... libraryNames) {
        String path = FileUtil.getAlxTempDir() + "/lib-bin/";
        for (String libraryName : libraryNames) {
            loadLibrary(path, libraryName);
        }

    }

    private void loadLibrary(String path, String libraryName) {

        final File fileOut = new File(path + libraryName);
        LOGGER.info("Writing library to: " + fileOut.getAbsolutePath());
        try (InputStream in = ORToolsUtils.class.getResourceAsStream(libraryName);
             OutputStream out = FileUtils.openOutputStream(fileOut)) {
            if (in == null) {
                throw new IllegalArgumentException("Could not load " + libraryName
                        + ". Include it into jar");
            }
            IOUtils.copy(in, out);
        } catch (IOException ex) {
            LOGGER.warn("Could not load " + libraryName, ex);
        }
        System.load(fileOut.toString());
    }
}
