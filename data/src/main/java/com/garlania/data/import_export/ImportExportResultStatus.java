package com.garlania.data.import_export;

public class ImportExportResultStatus {

	public static class SUCCESS {
	}
}
