/*
 * Declares a single start operation for types that can be started.
 */
package com.melrodex.utils;

public interface Startable {
    void start();
}
