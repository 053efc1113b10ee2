/*
 * Holds the fixed destination prefixes and endpoint path that the broker configuration and the
 * controllers share. The private constructor prevents instances, so every value is read through
 * the static getters.
 */
package com.garlania.service.socket.config;

public class WebSocketPathsProperties {

    private static final String APP = "/alx-api-ws";
    private static final String BROKER = "/notifications";
    private static final String ENDPOINT = "/alx-notifications-ws";

    public static final String ADMINISTRATION_TOPIC = "/notifications-control-panel";

    private WebSocketPathsProperties() {
    }

    public static String getApp() {
        return APP;
    }

    public static String getBroker() {
        return BROKER;
    }

    public static String getEndpoint() {
        return ENDPOINT;
    }

    public static String getAdministrationTopic() {
        return ADMINISTRATION_TOPIC;
    }
}
