package com.google.license;

/**
 * An interface that manages access to a resource based on LVL server response
 * data
 */
public interface Policy {

	/**
	 * If the last LVL query succeeded, this method indicates whether the user
	 * is allowed to access the resource.
	 * 
	 * @return true if access is allowed
	 */
	public boolean allowAccess();

	/**
	 * Process a new response from the license server.
	 * <p>
	 * This data will be used for computing future policy decisions. The
	 * following parameters are defined:
	 * <ul>
	 * <li>{@link #LICENSED}
	 * <li>{@link #NOT_LICENSED}
	 * <li>{@link #RETRY}
	 * </ul>
	 * 
	 * @param response
	 *            the result from validating the server response
	 * @param rawData
	 *            the raw server response data
	 */
	public void processServerResponse(int response, ResponseData rawData);

	/**
	 * Response codes for processServerResponse. They are arbitrary distinct values with
	 * overlapping bits, so compare them with == and never as flags.
	 */
	public static final int LICENSED = 0x100;
	public static final int NOT_LICENSED = 0x231;
	public static final int RETRY = 0x123;

}
