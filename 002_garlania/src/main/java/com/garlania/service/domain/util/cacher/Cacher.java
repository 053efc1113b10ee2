package com.garlania.service.domain.util.cacher;

public class Cacher {
}
