package com.google.license;

/**
 * The interface for the device limiter. The methods are not defined. It stands
 * as an intermediate solution as the actual limiter will require
 * server-defined data.
 */
public interface DeviceLimiter {
	/**
	 * A response from the server indicating whether the device who's userId is
	 * asked for is allowed to access the application.
	 * 
	 * @param userId
	 *            the userId for the given device.
	 * @return a response code for the request.
	 *         Possible values are LICENSED, NOT_LICENSED, and RETRY.
	 */
	public int isDeviceAllowed(String userId);
}
