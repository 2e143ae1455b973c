/*
 * Declares an empty package-private class with no members.
 */
package com.pelrovan.ads.offline;

class EmptyMarker {
}
