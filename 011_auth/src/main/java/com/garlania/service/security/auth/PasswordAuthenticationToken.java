package com.garlania.service.security.auth;

public class PasswordAuthenticationToken {
}
