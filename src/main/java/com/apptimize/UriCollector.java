/*
 * During a collecting pass, getDrawable records each requested URI and returns no drawable.
 * getUris then yields a copy of what was recorded, and reset clears the set before the next pass.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolver of the collecting pass: records every image URI the image converter meets.
 */
class UriCollector implements ImageResolver {
    private final BitmapLoader loader;
    /**
     * LinkedHashSet drops duplicates and keeps the order in which URIs were first seen.
     */
    private final Set<URI> uris = new LinkedHashSet<URI>();

    UriCollector(BitmapLoader loader) {
        this.loader = loader;
    }

    synchronized void reset() {
        uris.clear();
    }

    synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }

    @Override
    public synchronized Drawable getDrawable(URI uri) {
        uris.add(uri);
        return null;
    }

    @Override
    public URI getUri(Drawable drawable) {
        // Looks up the loader's uriByDrawable map while holding the loader's monitor.
        synchronized (loader) {
            return loader.uriByDrawable.get(drawable);
        }
    }
}
