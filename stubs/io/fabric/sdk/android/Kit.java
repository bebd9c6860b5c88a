// Stand-in for the Fabric SDK kit base class (io.fabric.sdk.android.Kit).
package io.fabric.sdk.android;

public abstract class Kit {
}
