/*
 * Declares an empty class with no fields or methods.
 */
package com.melrodex.android.v2.adapters;

public class EmptyDelegationStub {
}
