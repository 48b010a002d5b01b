package com.melrodex.android.v2.activity;

// Marker interface without members.
interface ActivityMarker {

}
