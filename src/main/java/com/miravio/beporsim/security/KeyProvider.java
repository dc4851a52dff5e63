package com.miravio.beporsim.security;

/**
 * The app's keys, 16 characters each so that they serve as AES-128 keys.
 */
public class KeyProvider {

    public static String getKey() {
        return "bp-request-key16";
    }

    public static String apiKey() {
        return "bp-game-api-key1";
    }

    public static String drawKey() {
        return "bp-game-draw-key";
    }

    public static String userKey() {
        return "bp-user-id-key16";
    }
}
