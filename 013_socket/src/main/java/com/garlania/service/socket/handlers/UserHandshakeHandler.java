package com.garlania.service.socket.handlers;

public class UserHandshakeHandler {
}
