/*
 * Writes an ExternalTableData table into an Excel workbook file. export builds a streaming
 * workbook and opens the target file. It then creates one sheet named after the table and fills it
 * through exportToSheet, then writes and disposes the workbook. exportToSheet adds rows below
 * whatever the sheet already holds: first a header row of column names, then one row per data row.
 * Each cell is written with the setter that matches its column's expected Java class. Any failure
 * is logged and rethrown as a RuntimeException.
 */
package com.garlania.service.business.import_export.excel;

import com.garlania.data.external_table.ExternalTableData;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalTableDataExport {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalTableDataExport.class);

	/**
	 * Export the data set to excel table
	 */
	@SuppressWarnings({ "deprecation", "resource" })
	public static void export(ExternalTableData data, File file) {

		// The streaming workbook holds only a window of recent rows in memory and flushes older
		// rows to temporary files, which dispose removes after the write.
		SXSSFWorkbook workbook = new SXSSFWorkbook();

        try (FileOutputStream fileOut = new FileOutputStream(file))
        {
        		// Apache POI rejects sheet names it cannot store, such as over-long names, by
        		// throwing, which the catch below turns into the export failure.
        		Sheet sheet = workbook.createSheet(data.getTableName()); //Create new sheet with name of data table

        		exportToSheet(data, workbook, fileOut, sheet);

            //write this workbook to an Outputstream.
            workbook.write(fileOut);
            fileOut.close();
            workbook.dispose();
        } catch (Exception e) {
            // Failures are logged and rethrown so the caller sees that the export failed.
            LOGGER.error("Exception", e);
            throw new RuntimeException("Export of table data to excel failed", e);
        }
	}

	/**
	 * Delegates to the two-argument form; only data and sheet take part in filling the rows.
	 */
	public static void exportToSheet(ExternalTableData data, SXSSFWorkbook workbook, FileOutputStream fileOut, Sheet sheet) {
		exportToSheet(data, sheet);
	}

	public static void exportToSheet(ExternalTableData data, Sheet sheet) {
		// Rows go after the sheet's last row: if that is index 4, the header lands at 5 and data
		// starts at 6.
		int lastRowIndex = sheet.getLastRowNum() + 1;

		// Create data head row
		Row rowhead = sheet.createRow( lastRowIndex++ );
		for( int i = 0; i < data.columnsNumber(); i++ ) {
			rowhead.createCell(i).setCellValue(data.getColumnData(i).getName());
		}

		// Create data rows
		for( int dataIndex = 0; dataIndex < data.rowsNumber(); dataIndex++) {
			// lastRowIndex already points past the header, so data row 0 goes at 6 in the example
			// above.
			int rowIndex = dataIndex + lastRowIndex;
			final Row row = sheet.createRow(rowIndex);
			for( int colN = 0; colN < data.columnsNumber(); colN++ ) {
				final Cell cell = row.createCell(colN);
				// Double and Integer values are unboxed into numeric cells, Boolean into boolean
				// cells and String into text cells.
				if( data.getColumnData(colN).getExpectedJavaClass().equals(Double.class) ) {
					cell.setCellValue((Double) data.getValue(dataIndex, colN) );
				} else if( data.getColumnData(colN).getExpectedJavaClass().equals(Integer.class) ) {
					cell.setCellValue( (Integer) data.getValue(dataIndex, colN) );
				} else if( data.getColumnData(colN).getExpectedJavaClass().equals(String.class) ) {
					cell.setCellValue((String) data.getValue(dataIndex, colN));
				} else if( data.getColumnData(colN).getExpectedJavaClass().equals(Boolean.class) ) {
					cell.setCellValue((Boolean) data.getValue(dataIndex, colN));
				} else { // For other types use just string conversion
					// Any other class is stored as text via toString, so such a cell reads back as
					// a string, not its original type.
					cell.setCellValue(data.getValue(dataIndex, colN).toString());
				}
			}
		}
	}

}
