package com.garlania.data.import_export;

public class AImportExportResult {
}
