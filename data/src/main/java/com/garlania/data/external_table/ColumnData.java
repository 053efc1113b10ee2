package com.garlania.data.external_table;

public class ColumnData {
}
