package com.garlania.data.import_export.dom;

public class PropertyValueType {
}
