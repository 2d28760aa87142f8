/*
 * Builds a troubleshooting page link by appending the given id as the fragment.
 */
package app.util;

public abstract class TroubleshootingLinks {

    public static String troubleshootingUrl(String id) {
        return "https://github.com/google/gson/blob/main/Troubleshooting.md#" + id;
    }
}
