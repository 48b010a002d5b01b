package com.google.android.gms.vision.barcode;

/** Stand-in for Play services vision's Barcode (play-services-vision): a code's text as read. */
public class Barcode {

    public String rawValue;
    public String displayValue;
}
