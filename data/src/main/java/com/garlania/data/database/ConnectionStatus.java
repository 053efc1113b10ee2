package com.garlania.data.database;

public class ConnectionStatus {
}
