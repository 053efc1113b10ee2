package com.garlania.data;

public class DynamicName {
}
