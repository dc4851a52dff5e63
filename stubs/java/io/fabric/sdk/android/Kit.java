// Stand-in for Fabric's Kit (crash and analytics reporting is not served): a kit that keeps nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
