/*
 * Provides helpers for .xlsx file names and for custom document properties of Apache POI
 * workbooks. addProperty writes a custom property into a streaming SXSSFWorkbook through its
 * backing XSSFWorkbook. getPropertyTest opens a file, reads one property's text and closes the
 * file again. Errors are logged as warnings and never thrown. A read yields "" when the property
 * is missing or cannot be read. Both public property methods are static synchronized, so they lock
 * on the ExcelUtil class and never run at once.
 */
package com.garlania.service.business.import_export.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

@Slf4j
public class ExcelUtil {

    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private ExcelUtil() {
    }

    public static final String XLSX = ".xlsx";
    public static final String XLSM = ".xlsm";

    public static String addExtensionIfNeeded(String path) {
        // "a/b" becomes "a/b.xlsx" and "a/b.xlsx" is unchanged. "a/b.xlsm" becomes
        // "a/b.xlsm.xlsx", because only .xlsx is checked, and the check is case-sensitive.
        return path + (path.endsWith(XLSX) ? "" : XLSX);
    }

    public static String removeExtensionIfExist(String path) {
        // replace strips every occurrence anywhere in the path, not only a trailing one, so
        // "x.xlsx.bak" becomes "x.bak".
        return path.replace(ExcelUtil.XLSX, "").replace(ExcelUtil.XLSM, "");
    }

    public static synchronized void addProperty(SXSSFWorkbook workbook, String name, String value) {
        try {
            // Custom properties live on the backing XSSFWorkbook, not on the streaming wrapper.
            XSSFWorkbook xssfWorkbook = workbook.getXSSFWorkbook();
            POIXMLProperties properties = xssfWorkbook.getProperties();
            POIXMLProperties.CustomProperties customProperties = properties.getCustomProperties();
            customProperties.addProperty(name, value);
        } catch (Exception e) {
            log.warn(String.format("Can not add property %s with value %s to workbook", name, value), e.getLocalizedMessage());
        }
    }

    private static String getProperty(XSSFWorkbook workbook, String name) {
        try {
            POIXMLProperties properties = workbook.getProperties();
            POIXMLProperties.CustomProperties customProperties = properties.getCustomProperties();
            CTProperty typeProperty = customProperties.getProperty(name);
            return typeProperty != null ? typeProperty.getLpwstr() : "";
        } catch (Exception e) {
            log.warn(String.format("Can not read property %s from workbook", name), e.getLocalizedMessage());
            return "";
        }
    }

    public static synchronized String getPropertyTest(File file, String name) {
        // The outer catch handles a file that cannot be opened, and the inner catch handles
        // content POI cannot read as a workbook. Both resources are closed in reverse order.
        try (FileInputStream fileInputStream = new FileInputStream(file)){
            try (XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream)) {
                return getProperty(workbook, name);
            }
            catch (IOException e) {
                log.warn("Can not open workbook to read property " + name);
            }
        } catch (IOException e) {
            log.warn("Can not open downloaded file to process", e.getLocalizedMessage());
        }

        // This line is reached only after a logged failure.
        return "";
    }
}
