/* Stand-in for the outside toolkit class iaik.utils.PasswordGenerator: only the members this
   project calls, backed by java.security.SecureRandom. */
package iaik.utils;

import java.security.SecureRandom;

/**
 * Generates random passwords of letters and digits.
 */
public class PasswordGenerator {

    private static final char[] CHARS_ =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private final SecureRandom random_ = new SecureRandom();

    /**
     * Creates a generator.
     */
    public PasswordGenerator() {
    }

    /**
     * Generates a password whose length lies between the two bounds (in either order).
     *
     * @param minLength one bound of the length
     * @param maxLength the other bound of the length
     * @return the password
     */
    public char[] generate(int minLength, int maxLength) {
        int low = Math.max(0, Math.min(minLength, maxLength));
        int high = Math.max(low, Math.max(minLength, maxLength));
        char[] password = new char[low + random_.nextInt(high - low + 1)];
        for (int i = 0; i < password.length; i++) {
            password[i] = CHARS_[random_.nextInt(CHARS_.length)];
        }
        return password;
    }
}
