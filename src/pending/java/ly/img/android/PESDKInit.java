/*
 * Exposes the SDK version name, copied from SdkBuildInfo at class load into a public mutable
 * static field; init has an empty body.
 */
package ly.img.android;

import build.SdkBuildInfo;

public class PESDKInit {
    public static String VERSION_NAME = SdkBuildInfo.VERSION_NAME;

    private static void init() {
    }

}
