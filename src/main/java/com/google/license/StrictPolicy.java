package com.google.license;

/**
 * Strict policy. Access is allowed only if the last response received from
 * the licensing service was LICENSED.
 */

public class StrictPolicy implements Policy {
	private int mLastResponse;

	public StrictPolicy() {
		// Starting at RETRY keeps allowAccess false until a LICENSED response arrives.
		mLastResponse = RETRY;
	}

	/**
	 * {@inheritDoc} This is our policy.
	 */
	@Override
	public void processServerResponse(int response, ResponseData rawData) {

		// Only the latest response counts; earlier ones are overwritten.
		mLastResponse = response;

	}

	/**
	 * {@inheritDoc} Only a LICENSED last response allows access.
	 */
	@Override
	public boolean allowAccess() {

		if (mLastResponse == LICENSED) {
			return true;
		} else {
			return false;
		}
	}
}
