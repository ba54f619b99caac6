package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Links image URIs and the drawables loaded for them, for the image converter.
 */
interface ImageResolver {
    /** The drawable loaded for the URI, or null. */
    Drawable getDrawable(URI uri);

    /** The URI a drawable was loaded from, or null. */
    URI getUri(Drawable drawable);
}
