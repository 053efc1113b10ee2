package com.garlania.data.util;

public interface ITableDataSource {
}
