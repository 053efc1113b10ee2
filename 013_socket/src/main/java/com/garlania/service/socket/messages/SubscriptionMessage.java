package com.garlania.service.socket.messages;

public class SubscriptionMessage {
}
