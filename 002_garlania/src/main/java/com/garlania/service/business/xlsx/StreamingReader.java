package com.garlania.service.business.xlsx;

public class StreamingReader {
}
