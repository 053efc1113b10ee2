/*
 * Holds the uploaded workbook of an import call as a Spring MultipartFile.
 */
package com.garlania.service.open.api;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.ws.rs.FormParam;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

/**
 * Multipart form of the import requests: the Excel file, in the part named "file".
 */
@Data
@NoArgsConstructor
public class ApiImportScenarioRequest {

	@FormParam("file")
	@Schema(description = "Excel file to import.", type = "string", format = "binary")
	private MultipartFile file;
}
