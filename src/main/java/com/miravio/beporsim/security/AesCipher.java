package com.miravio.beporsim.security;

/**
 * The same AES cipher as Encryptor, under the name that the statistics and push code use.
 */
public class AesCipher extends Encryptor {

    public AesCipher(String key) {
        super(key);
    }
}
