package com.google.license;

/**
 * Stand-in for the licensing library's checker (outside code). Nothing in the app calls a member
 * of it, so it has none.
 */
public class LicenseChecker {
}
