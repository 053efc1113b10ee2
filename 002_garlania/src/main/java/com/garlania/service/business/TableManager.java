package com.garlania.service.business;

public class TableManager {
}
