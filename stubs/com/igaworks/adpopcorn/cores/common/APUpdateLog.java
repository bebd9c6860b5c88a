// Stand-in for the IGAWorks Adpopcorn SDK's version holder (com.igaworks.adpopcorn.cores.common.APUpdateLog).
package com.igaworks.adpopcorn.cores.common;

public class APUpdateLog {
    public static final String SDK_VERSION = "4.0.0";
}
