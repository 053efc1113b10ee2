package com.garlania.service.domain;

public class Identifiable {
}
