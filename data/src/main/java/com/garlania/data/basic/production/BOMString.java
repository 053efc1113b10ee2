package com.garlania.data.basic.production;

public class BOMString {
}
