package com.garlania.service.open.api;

public class ApiStringIndexSelectionValueRequest extends ApiBaseIndexSelectionValueRequest {
}
