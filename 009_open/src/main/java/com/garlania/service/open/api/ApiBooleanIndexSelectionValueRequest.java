package com.garlania.service.open.api;

public class ApiBooleanIndexSelectionValueRequest extends ApiBaseIndexSelectionValueRequest {
}
