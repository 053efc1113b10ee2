package com.garlania.data;

public class PersistableUtilities {
}
