package com.mivorio.dev672015.app766604;

/**
 * Attribute id arrays of the app's custom views, taken from the generated R.
 */
final class AttrIds {
    static final class Styleable {
        /** 0 fit mask, 1 height ratio, 2 reference view id, 3 width ratio (res/values/attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
