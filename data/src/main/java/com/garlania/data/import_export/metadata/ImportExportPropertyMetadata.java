package com.garlania.data.import_export.metadata;

public class ImportExportPropertyMetadata<T> {
}
