/*
 * Checks that StrictPolicy denies access until a LICENSED response, allows it afterwards and
 * denies it again after NOT_LICENSED, and that NullDeviceLimiter answers LICENSED for the user id
 * given.
 */
package com.google.license;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LicensingTest {

	@Test
	public void strictPolicyAllowsOnlyAfterLicensed() {
		StrictPolicy policy = new StrictPolicy();
		assertFalse(policy.allowAccess());
		policy.processServerResponse(Policy.LICENSED, new ResponseData());
		assertTrue(policy.allowAccess());
		policy.processServerResponse(Policy.NOT_LICENSED, new ResponseData());
		assertFalse(policy.allowAccess());
		assertEquals(Policy.LICENSED, new NullDeviceLimiter().isDeviceAllowed("user"));
	}
}
