package com.melrodex.utils;

/** The JSON helpers of MelrodexUtils (a missing key or JSON null gives null), under this name. */
public class JsonUtils extends MelrodexUtils {
}
