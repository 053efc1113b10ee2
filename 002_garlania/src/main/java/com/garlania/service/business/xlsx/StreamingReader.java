/*
 * Opens .xlsx packages as POI workbooks: builder() returns a Builder whose checked settings are
 * handed to a StreamingWorkbook when open wraps an OPCPackage. A file is opened with
 * PackageAccess.READ, a stream through a BufferedInputStream, and POI format errors come back as
 * IOException.
 */
package com.garlania.service.business.xlsx;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Opens .xlsx workbooks for reading only: a file is opened read-only in place, a stream is read
 * through a buffer of {@link Builder#bufferSize(int)} bytes. The workbook throws
 * {@link com.garlania.service.business.xlsx.exceptions.MissingSheetException} for a sheet name
 * it does not hold.
 * <p>
 * Usage: {@code StreamingReader.builder().bufferSize(10000).rowCacheSize(1000).open(file)}.
 */
public final class StreamingReader {

	private StreamingReader() {
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Settings of the reader.
	 */
	public static final class Builder {

		/** Default size of the read buffer, in bytes. */
		public static final int DEFAULT_BUFFER_SIZE = 1024;

		/** Default number of rows a caller reads per batch. */
		public static final int DEFAULT_ROW_CACHE_SIZE = 10;

		/**
		 * Used only by open(InputStream); a file is opened directly.
		 */
		private int bufferSize = DEFAULT_BUFFER_SIZE;

		/**
		 * Passed to StreamingWorkbook on both open paths.
		 */
		private int rowCacheSize = DEFAULT_ROW_CACHE_SIZE;

		/**
		 * Builders come only from StreamingReader.builder().
		 */
		private Builder() {
		}

		/**
		 * @param bufferSize size in bytes of the buffer a stream is read through
		 */
		public Builder bufferSize(int bufferSize) {
			// Zero or negative sizes fail here, before BufferedInputStream would reject them
			// during open.
			if (bufferSize <= 0) {
				throw new IllegalArgumentException("bufferSize must be positive: " + bufferSize);
			}
			this.bufferSize = bufferSize;
			return this;
		}

		/**
		 * @param rowCacheSize number of rows read ahead per batch; the opened workbook reports it
		 *        through {@link StreamingWorkbook#getRowCacheSize()}
		 */
		public Builder rowCacheSize(int rowCacheSize) {
			// Same rule as bufferSize, so 0 fails here and not inside the workbook.
			if (rowCacheSize <= 0) {
				throw new IllegalArgumentException("rowCacheSize must be positive: " + rowCacheSize);
			}
			this.rowCacheSize = rowCacheSize;
			return this;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public int getRowCacheSize() {
			return rowCacheSize;
		}

		/**
		 * Opens the file read-only; the file is not changed when the workbook is closed.
		 *
		 * @throws IOException when the file cannot be read or is not an .xlsx workbook
		 */
		public Workbook open(File file) throws IOException {
			try {
				// READ access means POI never writes back to the file, even on close.
				return new StreamingWorkbook(OPCPackage.open(file, PackageAccess.READ), rowCacheSize);
			} catch (InvalidFormatException e) {
				// InvalidFormatException is checked and specific to POI; wrapping leaves callers a
				// single IOException that names the file.
				throw new IOException("Invalid XLSX format: " + file, e);
			}
		}

		/**
		 * Reads the whole stream through the buffer; the caller closes the stream.
		 *
		 * @throws IOException when the stream cannot be read or holds no .xlsx workbook
		 */
		public Workbook open(InputStream is) throws IOException {
			try {
				// Each call builds its own buffer of the current bufferSize.
				return new StreamingWorkbook(OPCPackage.open(new BufferedInputStream(is, bufferSize)), rowCacheSize);
			} catch (InvalidFormatException e) {
				throw new IOException("Invalid XLSX format", e);
			}
		}
	}
}
