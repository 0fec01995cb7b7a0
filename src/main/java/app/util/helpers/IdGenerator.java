/*
 * Returns a new random UUID as its 36-character hyphenated string.
 */
package app.util.helpers;

import java.util.UUID;

public class IdGenerator {

    public static String newUniqueId() {
        return UUID.randomUUID().toString();
    }
}
