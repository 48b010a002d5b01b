package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (io.fabric.sdk.android), which no registry here serves: what
 * Fabric.with takes.
 */
public abstract class Kit {
}
