package com.garlania.data.database;

public class DBHelper {
}
