package com.google.license;

/**
 * Stand-in for the licensing library's raw server response (outside code). Nothing in the app
 * reads a member of it, so it has none.
 */
public class ResponseData {
}
