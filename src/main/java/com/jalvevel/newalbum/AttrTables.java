package com.jalvevel.newalbum;

/**
 * Attribute tables of the app's views, as aapt makes them in R.styleable.
 */
public final class AttrTables {
    private AttrTables() {
    }

    public static final class Styleables {
        private Styleables() {
        }

        /** 0 adjust flags, 1 height ratio, 2 ratio parent id, 3 width ratio (res/values/attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
