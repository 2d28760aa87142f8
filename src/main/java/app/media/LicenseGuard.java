/*
 * Stops a call to an unlicensed feature by throwing an unchecked LicenseException whose message
 * quotes the config key's enum name.
 */
package app.media;

import config.ConfigKey;
public abstract class LicenseGuard {

    private static String licenseMessage(ConfigKey configKey) {
        return "Sorry but your licence do not cover the feature: \"" + configKey.name() + '"';
    }

    /**
     * Always throws, so it never returns normally.
     */
    public static void denyFeature(ConfigKey configKey) {
        throw new LicenseException(licenseMessage(configKey));
    }

    public static class LicenseException extends RuntimeException {

        public LicenseException(String reason) {
            super(reason);
        }
    }
}
