/*
 * An XSSF workbook built over an already opened OPC package that also carries a row batch size,
 * fixed at construction and only read back through its getter. The constructor is package-private,
 * so only code in this package can create one.
 */
package com.garlania.service.business.xlsx;

import java.io.IOException;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.garlania.service.business.xlsx.exceptions.MissingSheetException;

/**
 * A workbook opened by {@link StreamingReader} for reading. Unlike a plain workbook, asking for a
 * sheet name it does not hold throws {@link MissingSheetException} instead of returning null.
 */
public class StreamingWorkbook extends XSSFWorkbook {

	private final int rowCacheSize;

	StreamingWorkbook(OPCPackage pkg, int rowCacheSize) throws IOException {
		super(pkg);
		this.rowCacheSize = rowCacheSize;
	}

	/** Number of rows readers of this workbook take per batch. */
	public int getRowCacheSize() {
		return rowCacheSize;
	}

	@Override
	public XSSFSheet getSheet(String name) {
		XSSFSheet sheet = super.getSheet(name);
		// Callers of this override never see null and need no null check; the requested name goes
		// into the message so the failure shows which sheet was missing.
		if (sheet == null) {
			throw new MissingSheetException("Sheet '" + name + "' does not exist");
		}
		return sheet;
	}
}
