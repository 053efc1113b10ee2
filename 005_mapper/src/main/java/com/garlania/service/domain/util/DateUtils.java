package com.garlania.service.domain.util;

public class DateUtils {
}
