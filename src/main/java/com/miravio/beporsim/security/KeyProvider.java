package com.miravio.beporsim.security;

/**
 * The app's keys: the first three are 16 characters each so that they serve as AES-128 keys; the user key
 * (GcmIntentService's) is hashed, and the hash's first 16 characters are the key of the stored user id.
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
        return "bep0r30m-user";
    }
}
