package com.garlania.service.business.util;

public class JSONUtils {
}
