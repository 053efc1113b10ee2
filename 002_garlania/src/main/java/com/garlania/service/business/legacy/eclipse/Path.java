package com.garlania.service.business.legacy.eclipse;

public class Path {
}
