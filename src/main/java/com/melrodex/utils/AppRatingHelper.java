package com.melrodex.utils;

import android.content.Context;

/**
 * Remembers that the user has gone to rate the app, so the feedback sheet is not offered again
 * (the "feedback_enabled" preference that its "don't show again" box also clears).
 */
public class AppRatingHelper {

    public static final class Companion {

        private Companion() {
        }

        public static void markAppRated(Context context) {
            context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).edit()
                    .putBoolean("feedback_enabled", false).apply();
        }
    }
}
