// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Returns the given text; "{0}..." are filled in only when arguments are passed.
 */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : MessageFormat.format(description, args);
    }
}
