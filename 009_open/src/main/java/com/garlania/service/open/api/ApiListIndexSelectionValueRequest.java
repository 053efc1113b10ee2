package com.garlania.service.open.api;

public class ApiListIndexSelectionValueRequest extends ApiBaseIndexSelectionValueRequest {
}
