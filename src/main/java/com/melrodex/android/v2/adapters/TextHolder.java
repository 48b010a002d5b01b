package com.melrodex.android.v2.adapters;

/**
 * Holds one string; only classes in this package can construct it.
 */
public class TextHolder {

    String text;

    TextHolder(String text){

        this.text = text;
    }
}
