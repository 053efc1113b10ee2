/*
 * Extracts the CPLEX native library for the current operating system from the classpath into a
 * lib-bin folder under the temp directory, then loads it with System.load. The work happens
 * through a lazily created singleton, and doLoad is synchronized with a volatile flag. Concurrent
 * callers therefore wait for the first load, and later calls return immediately. The flag is set
 * only after loadLibraries returns, so a thrown failure leaves it false and the next call tries
 * again.
 */
package com.garlania.service.business.experiment.cplex;

import com.garlania.OSUtils;
import com.garlania.OperatingSystem;
import com.garlania.service.business.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class CPLEXUtils {

	/**
	 * The JVM initializes this holder on first access, creating exactly one instance in a
	 * thread-safe way.
	 */
	private static class InstanceHolder {
		public static final CPLEXUtils INSTANCE = new CPLEXUtils();
	}

	private volatile boolean loadComplete = false;

	private CPLEXUtils() {
	}

	public static void loadCPLEXDlls() {
		InstanceHolder.INSTANCE.doLoad();
	}

	private synchronized void doLoad() {
		if (loadComplete) {
			return;
		}

		// An unrecognized operating system yields an empty array, so nothing is loaded but
		// loadComplete is still set to true.
		loadLibraries(defineLibrariesBy(OSUtils.getOS()));
		loadComplete = true;

		log.info("CPLEX library loading complete");
	}

	@NotNull
	private String[] defineLibrariesBy(OperatingSystem os) {
		final String[] files;
		switch (os) {
			case WINDOWS:
				files = new String[]{"cplex2212.dll"};
				break;
			case LINUX:
				files = new String[]{"libcplex2212.so"};
				break;
			case MACOSX:
				files = new String[]{"libcplex2212.dylib"};
				break;
			default:
				files = new String[0];
		}
		return files;
	}

	private void loadLibraries(String... libraryNames) {
		final String path = FileUtil.getAlxTempDir() + "/lib-bin/";

		for (String libraryName : libraryNames) {
			loadLibrary(path, libraryName);
		}
	}

	// Copies the bundled native library out of the jar into the temp dir and loads it from there
	private void loadLibrary(final String path, final String libraryName) {
		final File fileOut = new File(path + libraryName);
		log.info("Writing library to: " + fileOut.getAbsolutePath());

		// A name without a leading slash is resolved relative to the package of CPLEXUtils.
		try (final InputStream in = CPLEXUtils.class.getResourceAsStream(libraryName);
			 final OutputStream out = FileUtils.openOutputStream(fileOut);) {

			if (in != null) {
				IOUtils.copy(in, out);
			} else {
				throw new IllegalArgumentException("Could not load " + libraryName + ". Include it into jar");
			}
		} catch (final IOException ex) {
			// Only IOExceptions are caught and logged here; System.load below still runs against
			// whatever file is at that path.
			log.warn("Could not load " + libraryName, ex);
		}
		System.load(fileOut.toString());
	}

}
