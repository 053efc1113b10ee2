package com.garlania.data;

public class IDBConnectionProperties {
}
