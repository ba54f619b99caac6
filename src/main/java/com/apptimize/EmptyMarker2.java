/*
 * Declares an empty package-private class with no members.
 */
package com.apptimize;

class EmptyMarker2 {
}
