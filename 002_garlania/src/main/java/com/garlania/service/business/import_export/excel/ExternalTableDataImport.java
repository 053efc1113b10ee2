package com.garlania.service.business.import_export.excel;

import com.garlania.data.auth.AccessRule;
import com.garlania.data.external_table.ColumnData;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.service.business.util.ThreadUtilities;
import com.garlania.service.business.xlsx.StreamingReader;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalTableDataImport {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalTableDataImport.class);

	/**
	 * Shared result for a cancelled import: empty name, no columns, no rows.
	 */
	public static ExternalTableData emptyData = new ExternalTableData("", new ColumnData[0], new Object[0][0], false);

	/**
	 * Reads only the first sheet and names the table after it. Returns null on any failure.
	 */
	public static ExternalTableData importData(URL path) {

		try (InputStream file = path.openStream())
		{
			final Workbook workbook = StreamingReader.builder().open(file); // Create Workbook instance holding reference to .xlsx file
			Sheet sheet = workbook.getSheetAt(0); // Get first sheet from the workbook

			// Create data set
			final ExternalTableData tableData = importFromSheetStream(sheet, null);

			return tableData;
		} catch (Exception e) {
			LOGGER.debug("Exception", e);
		}
		return null;
	}

	/**
	 * Takes the table name from the text in cell A1.
	 */
	public static ExternalTableData importFromSheet(Sheet sheet) {

		Iterator<Row> it = sheet.iterator();
		Row nameRow = it.next();

		String tableName = nameRow.getCell(0).getStringCellValue(); // Get table name from A1 cell
		return importFromSheetStream(sheet, tableName);
	}

	public static ExternalTableData importFromSheetStream(Sheet sheet, String tableName) {

		// Get table name if it wasn't provided already
		if ( tableName == null ) tableName = sheet.getSheetName(); //Use sheet name as table name

		Iterator<Row> it = sheet.iterator();
		Row headRow = it.next();

		// Create all columns
		final ColumnData[] columns = new ColumnData[ headRow.getLastCellNum()];
		final String[] columnTypes = new String[ headRow.getLastCellNum() ];

		final List<List<Object>> dataList = new ArrayList<>(); // Create data holders

		/// Add all data values
		while( it.hasNext() ) {
			Row row = it.next();

			final List<Object> rowData = new ArrayList<>();
			dataList.add(rowData);

			for( int col = 0; col < columns.length; col++ ) {

				// Check if import process was canceled and exit immediately
				if( ThreadUtilities.isCanceled() ) {
					return emptyData;
				}

				// Keep blank cells as empty values
				if( row.getCell(col) == null ) {
					rowData.add(null);
					continue;
				}

				// Try to get data type
				if( columnTypes[col] == null ) {
					// Get class of the first value
					if( row.getCell(col).getCellType() == CellType.BOOLEAN ) {
						columnTypes[col] = "BOOLEAN";
					} else if( row.getCell(col).getCellType() == CellType.NUMERIC ) {
						// Every numeric cell, including one Excel formats as a date, is read as
						// DOUBLE.
						columnTypes[col] = "DOUBLE";
					} else {

						// Try to detect type by first value
						try {
							final String value = row.getCell(col).getStringCellValue();
							try {
								// Parsers run from the narrowest ISO form outward: date, then
								// date-time, then time. Text matching none of them becomes
								// CHARACTER.
								LocalDate.parse(value);
								columnTypes[col] = "DATE";
							} catch( Exception e ) {
								try {
									LocalDateTime.parse(value);
									columnTypes[col] = "DATETIME";
								} catch( Exception e1 ) {
									try {
										LocalTime.parse(value);
										columnTypes[col] = "TIME";
									} catch( Exception e2 ) {
										columnTypes[col] = "CHARACTER";
									}
								}
							}
						} catch( Exception e ) {
							LOGGER.debug("Exception", e);
						}
					}
				}

				if( columnTypes[col] == null ) {
					rowData.add(null);
					continue;
				}

				switch (columnTypes[col]) {
					case "BOOLEAN":
						rowData.add(row.getCell(col).getBooleanCellValue());
						break;
					case "DOUBLE":
						rowData.add(row.getCell(col).getNumericCellValue());
						break;
					case "DATE":
						rowData.add(LocalDate.parse(row.getCell(col).getStringCellValue()));
						break;
					case "DATETIME":
						rowData.add(LocalDateTime.parse(row.getCell(col).getStringCellValue()));
						break;
					case "TIME":
						rowData.add(LocalTime.parse(row.getCell(col).getStringCellValue()));
						break;
					case "CHARACTER":
						rowData.add(row.getCell(col).getStringCellValue());
						break;
					default:
						break;
				}
			}
		}

		// Create columns
		for( int col = 0; col < headRow.getLastCellNum(); col++ ) {
			columns[col] = new ColumnData(headRow.getCell(col).getStringCellValue(), columnTypes[col], col, false);
		}

		// Create data array
		final Object[][] data = new Object[dataList.size()][columns.length];
		for( int i = 0; i < dataList.size(); i++ ) {
			data[i] = dataList.get(i).toArray();
		}

		// Create resulting data
		final ExternalTableData tableData = new ExternalTableData(tableName, columns, data, true);
		// Imported tables are view-only.
		tableData.setAccessRule(AccessRule.View);

		// Check if import process was canceled and exit immediately
		if( ThreadUtilities.isCanceled() ) {
			return emptyData;
		}
		return tableData;
	}

}
