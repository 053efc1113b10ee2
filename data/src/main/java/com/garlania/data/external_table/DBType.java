package com.garlania.data.external_table;

public enum DBType {
	;
}
