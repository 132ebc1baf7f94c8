// Stand-in for Fabric's Kit (library not served): a feature package that Fabric.with starts.
package io.fabric.sdk.android;

/**
 * A feature package handed to {@link Fabric#with}.
 */
public abstract class Kit {
}
