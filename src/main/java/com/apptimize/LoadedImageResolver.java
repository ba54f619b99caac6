/*
 * Answers both lookups from the BitmapLoader's cachedDrawables and uriByDrawable maps. It reads
 * each map while holding the loader's monitor, so a lookup cannot interleave with other code
 * synchronized on the loader.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Resolver used when changes are applied: an image URI gives the drawable loaded for it,
 * and a drawable gives back its URI.
 */
class LoadedImageResolver implements ImageResolver {
    private final BitmapLoader loader;

    LoadedImageResolver(BitmapLoader loader) {
        this.loader = loader;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (loader) {
            return loader.cachedDrawables.get(uri);
        }
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (loader) {
            return loader.uriByDrawable.get(drawable);
        }
    }
}
