package app.util.helpers;

import java.util.UUID;

public class LayoutConstants {

    public static String newUniqueId() {
        return UUID.randomUUID().toString();
    }
}
