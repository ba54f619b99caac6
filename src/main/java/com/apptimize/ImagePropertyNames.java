/*
 * A set preloaded with the two image property names, background and image, used for membership
 * checks.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * The names of the view properties whose values are images.
 */
class ImagePropertyNames extends HashSet<String> {
    static final String BACKGROUND = "background";
    static final String IMAGE = "image";

    ImagePropertyNames() {
        add(BACKGROUND);
        add(IMAGE);
    }
}
