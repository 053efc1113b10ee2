/*
 * Downloads one update installer over HTTPS on its own thread into a temporary file in a given
 * directory, and reports status and progress to UpdateService as it goes. The first constructor
 * starts the download at once; the second marks a file already on disk as complete and takes its
 * version from the name. run() appends chunks at offset itemSizeDownloaded and keeps reading only
 * while the status stays DOWNLOADING, so any status change made through the public methods ends
 * the loop at its next check. On normal completion the PART_FILE suffix is removed from the file
 * name.
 */
package com.garlania.service.services.updates;

import com.garlania.data.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

@Slf4j
class UpdatesItem implements Runnable {
	public static final String PART_FILE = ".part_alx";
	/**
	 * Two minutes, in milliseconds.
	 */
	private static final int CONNECTION_READ_TIMEOUT = 2 * 60 * 1000;
	/**
	 * Minimum milliseconds between two progress notifications while DOWNLOADING.
	 */
	private static final long NOTIFICATION_DELAY = 1000;
	private static final int BUFFER_SIZE = 1024;

	@Getter
	private UpdatesItemStatus updatesItemStatus;
	@Getter
	private LocalDateTime creationDateTime;
	private URL url;
	@Getter
	private final String updatesVersion;

	/**
	 * Stays -1 until run stores the first response's content length.
	 */
	private long itemSizeFull;
	/**
	 * Bytes written so far, and the file offset run seeks to before writing.
	 */
	private long itemSizeDownloaded;
	private final String filePath;
	@Getter
	private String fullFilePath;
	private final UpdateService updateService;
	/**
	 * Starts at 0, so the first DOWNLOADING notification always passes the throttle.
	 */
	private long previousNotificationUpdateTime;

	public UpdatesItem(Pair<URL, String> urlAndVersion, String filePath, UpdateService updateService) {
		this.url = urlAndVersion.getFirst();
		// A null version becomes "", so "setup.exe" later yields the temporary name
		// "setup().exe.part_alx".
		this.updatesVersion = urlAndVersion.getSecond() != null ? urlAndVersion.getSecond() : "";
		this.itemSizeFull = -1;
		this.itemSizeDownloaded = 0;
		this.filePath = filePath;
		this.updateService = updateService;
		// Called last so the new thread sees every field set above.
		downloadStart();
	}

	// Could be used when the update was downloaded during previous application session 
	public UpdatesItem(String filePath, String filename, UpdateService updateService) {
		this.filePath = filePath;
		this.updateService = updateService;
		this.fullFilePath = filePath + "/" + filename;
		this.updatesVersion = getVersionFromFilename(filename);
		// url stays null, so getUrl returns "", and no thread is started.
		setUpdatesItemStatus(UpdatesItemStatus.COMPLETE);
		setStateChanged();
	}
	
	public String getUrl() {
		return url != null ? url.toString() : "";
	}

	public float getProgress() {
		// Example: 512 of 2048 bytes gives 25.0.
		return ((float) itemSizeDownloaded / (float) itemSizeFull) * 100f;
	}

	private void setUpdatesItemStatus(UpdatesItemStatus updatesItemStatus) {
		this.updatesItemStatus = updatesItemStatus;
	}

	public void downloadCancel() {
		setUpdatesItemStatus(UpdatesItemStatus.CANCELLED);
		setStateChanged();
		// Status changes first so a running loop stops before the directory is cleaned.
		updateService.cleanupUpdates(filePath);
	}

	public void downloadReset() {
		setUpdatesItemStatus(UpdatesItemStatus.UNKNOWN);
		setStateChanged();
	}

	private void downloadError(String message) {
		log.error("Error occurred while downloading updates. " + message);
		setUpdatesItemStatus(UpdatesItemStatus.ERROR);
		setStateChanged();
	}

	private void downloadStart() {
		setUpdatesItemStatus(UpdatesItemStatus.DOWNLOADING);
		// Status is DOWNLOADING before start, so the read loop's condition holds when run begins.
		Thread thread = new Thread(this);
		thread.start();
	}

	private String getFileName(URL url) {
		String fileName = url.getFile();
		// Keeps the last path segment, e.g. "/dl/setup.exe" gives "setup.exe".
		return fileName.substring(fileName.lastIndexOf('/') + 1);
	}

	private String tempFileWithNameAndVersion(String sourceFileName, String version) {
		int insertIndex = sourceFileName.lastIndexOf(".");
		// Inserts the version before the last dot, e.g. "setup.exe" with "2.1" gives
		// "setup(2.1).exe.part_alx".
		String fileNameWithVersion = sourceFileName.substring(0, insertIndex) + "(" + version + ")"
				+ sourceFileName.substring(insertIndex);
		return addTempFileStatusToName(fileNameWithVersion);
	}
	
	public boolean isDownloading() {
		return updatesItemStatus.equals(UpdatesItemStatus.DOWNLOADING);
	}

	public void resetStatus(UpdatesItemStatus status) {
		this.setUpdatesItemStatus(status);
		this.setStateChanged();
	}
	
	@Override
	public void run() {
		InputStream inputStream = null;
		initStartDateTime();
		updateService.resetDeffered();

		String fileNameWithVersion = tempFileWithNameAndVersion(getFileName(url), updatesVersion);

		// Mode "rw" creates the file if absent; try-with-resources closes it.
		try (RandomAccessFile file = new RandomAccessFile(computeFullFilePath(fileNameWithVersion), "rw")) {

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpStatus.OK.value()) {
				downloadError("Server response code is " + responseCode);
			}

			int contentLength = connection.getContentLength();
			if (contentLength < 1) {
				downloadError("Content length is " + contentLength);
			}

			// Only the first content length is stored.
			if (itemSizeFull == -1) {
				itemSizeFull = contentLength;
			}
			
			// Resumes writing at itemSizeDownloaded, which is 0 for a new item.
			file.seek(itemSizeDownloaded);

			inputStream = connection.getInputStream();
			while (updatesItemStatus == UpdatesItemStatus.DOWNLOADING) {
				byte[] itemBuffer;
				// Reads full 1024-byte chunks, then exactly the remainder: 2500 total with 2048
				// done gives a 452-byte buffer; a remainder of 0 gives an empty buffer that ends
				// the loop below.
				if (itemSizeFull - itemSizeDownloaded > BUFFER_SIZE) {
					itemBuffer = new byte[BUFFER_SIZE];
				} else {
					int bufferSize = (int) (itemSizeFull - itemSizeDownloaded);
					itemBuffer = new byte[bufferSize];
				}

				int readSize = inputStream.read(itemBuffer);
				if (readSize == -1 || itemBuffer.length == 0)
					break;

				file.write(itemBuffer, 0, readSize);

				itemSizeDownloaded += readSize;

				// Called every chunk; isEnableToNotifyStep limits how often UpdateService is told.
				setStateChanged();				
			}
			
		} catch (Exception e) {
			// Status becomes ERROR here, so the completion step below is skipped.
			updateService.cleanupUpdates(filePath);
			downloadError(e.getLocalizedMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					downloadError(e.getLocalizedMessage());
				}
			}
		}

		// A loop left by cancel or error keeps that status and never becomes COMPLETE.
		if (updatesItemStatus == UpdatesItemStatus.DOWNLOADING) {
			setUpdatesItemStatus(UpdatesItemStatus.COMPLETE);
			// If the rename fails, the status is set to ERROR, the empty name leaves fullFilePath
			// ending in "/", and ERROR is what gets reported.
			fullFilePath = computeFullFilePath(removeTempFileStatusFromName(fileNameWithVersion));
			setStateChanged();
		}
	}

	private String computeFullFilePath(String filename) {
		return filePath + "/" + filename;
	}

	private void setStateChanged() {
		if (isEnableToNotifyStep()) {
			updateService.addUpdateStatus(getUpdatesItemStatus(), getProgress());
		}
	}

	private boolean isEnableToNotifyStep() {
		// While DOWNLOADING, returns true at most once per NOTIFICATION_DELAY and records the
		// time; any other status always returns true, so final states are never throttled away.
		if (updatesItemStatus == UpdatesItemStatus.DOWNLOADING) {
			long localTime = new Timestamp(System.currentTimeMillis()).getTime();
			if (Math.abs(localTime - previousNotificationUpdateTime) >= NOTIFICATION_DELAY) {
				previousNotificationUpdateTime = localTime;
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	private String getVersionFromFilename(String filename) {
		// Splits on '(' or ')': "setup(1.2.3).exe" gives ["setup", "1.2.3", ".exe"], so index 1 is
		// "1.2.3"; no parenthesis gives "".
		List<String> splitUrl = List.of(filename.split("[\\()]"));
		return splitUrl.size() < 2 ? "" : splitUrl.get(1);
	}

	private String removeTempFileStatusFromName(String filename) {
		Path path = Paths.get(filePath + "/" + filename);
		// Removes every occurrence of PART_FILE.
		String newFileName = filename.replace(PART_FILE, "");
		try {
			// REPLACE_EXISTING overwrites an earlier installer with the same name.
			Files.move(path, path.resolveSibling(newFileName), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log.error("Can not rename the downloaded installer file: {}", e.getMessage());
			setUpdatesItemStatus(UpdatesItemStatus.ERROR);
			return "";
		}
		return newFileName;
	}

	private String addTempFileStatusToName(String filename) {
		return filename + PART_FILE; 
	}

	private void initStartDateTime() {
		creationDateTime = LocalDateTime.now();
	}
}
