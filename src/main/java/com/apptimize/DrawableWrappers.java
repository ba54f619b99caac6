/*
 * Converts an Android Drawable into an ImageLike. Null becomes an EmptyImage. Otherwise the
 * drawable is unwrapped, and a bitmap, color or state-list drawable is wrapped together with the
 * DrawableState taken from the original source. Any other type throws SilentFailure carrying the
 * unwrapped drawable, and @SneakyThrows lets the method declare no checked exceptions.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

import lombok.SneakyThrows;

public class DrawableWrappers {
   @SneakyThrows
   public static ImageLike wrap(Drawable source) {
      if(source == null) {
         return new EmptyImage();
      }
      final DrawableState state = DrawableState.of(source);
      final Drawable inner = DrawableState.unwrap(source);
      if (inner instanceof BitmapDrawable) {
         return new BitmapImage(state, (BitmapDrawable)inner);
      }
      if (inner instanceof ColorDrawable) {
         return new ColorImage(state, ((ColorDrawable)inner).getColor());
      }
      if (inner instanceof StateListDrawable) {
         return new StateListImage(state, (StateListDrawable)inner, new ArrayList());
      }
      throw new SilentFailure(inner);
   }
}
