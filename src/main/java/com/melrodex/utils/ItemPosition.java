/*
 * Names where an item sits in a sequence: none, first, middle or last.
 */
package com.melrodex.utils;

public enum  ItemPosition {
    NONE,
    FIRST,
    MIDDLE,
    LAST
}
