package com.google.license;

/**
 * Callback class for license checks. Handles callbacks
 * from the market when a license result has been received for the user.
 */
public interface LicenseCheckerCallback {
	/**
	 * Error codes for the callbacks. Each value is distinct, from 0x01 to 0x08, but they are
	 * declared out of numeric order, so read them by name.
	 */
	public static final int ERROR_NOT_MARKET_MANAGED = 0x03;
	public static final int ERROR_CHECK_IN_PROGRESS = 0x04;
	public static final int ERROR_MISSING_PERMISSION = 0x06;
	public static final int ERROR_INVALID_PACKAGE_NAME = 0x01;
	public static final int ERROR_INVALID_PUBLIC_KEY = 0x05;
	public static final int ERROR_NON_MATCHING_UID = 0x02;
	public static final int ERROR_MYKET_NOT_INSTALLED  = 0x07;
	public static final int ERROR_MYKET_NOT_SUPPORTED = 0x08;
	

	/**
	 * Called upon a license being verified.
	 */
	void allow(int response);

	/**
	 * Called upon a license not being verified (implies that the application
	 * should not allow further access.)
	 */
	void dontAllow(int errorCode);

	/**
	 * The service has encountered an application error.
	 */
	void applicationError(int errorCode);
}
