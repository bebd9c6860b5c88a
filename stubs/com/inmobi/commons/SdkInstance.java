// Stand-in for the InMobi SDK's instance holder (com.inmobi.commons.SdkInstance).
package com.inmobi.commons;

public class SdkInstance {
    private static final SdkInstance instance = new SdkInstance();

    public static SdkInstance get() {
        return instance;
    }
}
