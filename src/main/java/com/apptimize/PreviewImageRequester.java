/*
 * Abstract base class with one package-private method, request, which takes the image URI.
 */
package com.apptimize;

import java.net.URI;

/**
 * The preview connection's side of image loading: asked for an image whose URI uses the
 * preview scheme, it answers through {@link BitmapLoader#handleResponse}.
 */
abstract class PreviewImageRequester {
    abstract void request(URI uri);
}
