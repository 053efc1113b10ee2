package com.garlania.service.open.api;

public class ApiNumberIndexSelectionValueRequest extends ApiBaseIndexSelectionValueRequest {
}
