/*
 * Each setter only stores its value in a private field, and no getter reads any of them back,
 * unlike the library's config, whose getters its spotlight view reads when it draws.
 */
package com.wooplr.spotlight;

/**
 * Stand-in for the Spotlight walkthrough's SpotlightConfig (com.wooplr:Spotlight, which no
 * registry here serves): the colours, texts and timings of a spotlight overlay, kept as set. The
 * app builds the config and shows no spotlight with it.
 */
public class SpotlightConfig {

    private int headingTvColor, headingTvSize, subHeadingTvColor, subHeadingTvSize, lineAndArcColor, maskColor, lineStroke;
    private CharSequence headingTvText, subHeadingTvText;
    private long fadingTextDuration, introAnimationDuration, lineAnimationDuration;
    private boolean dismissOnBackpress, dismissOnTouch, performClick, revealAnimationEnabled;

    public void setHeadingTvColor(int color) {
        headingTvColor = color;
    }

    public void setHeadingTvSize(int size) {
        headingTvSize = size;
    }

    public void setHeadingTvText(CharSequence text) {
        headingTvText = text;
    }

    public void setSubHeadingTvColor(int color) {
        subHeadingTvColor = color;
    }

    public void setSubHeadingTvSize(int size) {
        subHeadingTvSize = size;
    }

    public void setSubHeadingTvText(CharSequence text) {
        subHeadingTvText = text;
    }

    public void setLineAndArcColor(int color) {
        lineAndArcColor = color;
    }

    public void setMaskColor(int color) {
        maskColor = color;
    }

    public void setFadingTextDuration(long duration) {
        fadingTextDuration = duration;
    }

    public void setIntroAnimationDuration(long duration) {
        introAnimationDuration = duration;
    }

    public void setLineAnimationDuration(long duration) {
        lineAnimationDuration = duration;
    }

    public void setDismissOnBackpress(boolean dismiss) {
        dismissOnBackpress = dismiss;
    }

    public void setDismissOnTouch(boolean dismiss) {
        dismissOnTouch = dismiss;
    }

    public void setPerformClick(boolean performClick) {
        this.performClick = performClick;
    }

    public void setRevealAnimationEnabled(boolean enabled) {
        revealAnimationEnabled = enabled;
    }

    public void setLineStroke(int stroke) {
        lineStroke = stroke;
    }
}
