package com.tencent.tencentmap.mapsdk.maps;

/**
 * Stand-in for the Tencent map SDK's initializer, which is not served: it only keeps the user's
 * privacy consent for the process.
 */
public class TencentMapInitializer {
    private static boolean agreePrivacy;

    public static boolean getAgreePrivacy() {
        return agreePrivacy;
    }

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }
}
