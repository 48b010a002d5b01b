package com.melrodex.utils;

/** The organisation's labels (flex texts) of MelrodexUtils, under this name. */
public class LabelUtils extends MelrodexUtils {
}
