// Stand-in for the host application that loads this plug-in: unique ids.
package scanclient.model;

import java.util.UUID;

public class UuidUtil {

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
