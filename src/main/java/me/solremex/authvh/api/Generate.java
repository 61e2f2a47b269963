/*
 * Builds random strings of letters and digits, drawing each character on its own from one shared
 * SecureRandom over a 62-character alphabet.
 */
package me.solremex.authvh.api;

import java.security.SecureRandom;

public class Generate {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Random letters and digits, such as the Secret.key that GeneratorStart stores.
    public static String pass(int length) {
        // A length of zero gives an empty string; a negative length throws in the StringBuilder
        // constructor.
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return password.toString();
    }
}
