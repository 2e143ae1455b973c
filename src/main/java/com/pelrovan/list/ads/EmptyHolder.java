/*
 * Declares a package-private class with no members.
 */
package com.pelrovan.list.ads;

class EmptyHolder {
}
