// Stand-in for the IGAWorks Adbrix analytics (com.igaworks.adbrix.IgawAdbrix): records nothing.
package com.igaworks.adbrix;

public class IgawAdbrix {
    public static void firstTimeExperience(String name) {
    }

    public static void retention(String name) {
    }
}
