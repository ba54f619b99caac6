/*
 * Receives a loaded bitmap for a URI and passes it, along with its generation number, straight to
 * the owning loader.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class UriBitmapListener {
  final BitmapLoader loader;

  UriBitmapListener(BitmapLoader loader) {
    this.loader = loader;
  }

  public void onBitmap(URI uri, Bitmap image, int generation) {
    this.loader.deliverBitmap(uri, image, generation);
  }
}
