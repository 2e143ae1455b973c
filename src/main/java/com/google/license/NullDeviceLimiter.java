package com.google.license;

/**
 * A DeviceLimiter that performs no device limiting.
 */
public class NullDeviceLimiter implements DeviceLimiter {

    /**
     * Every userId, null included, gets LICENSED; nothing is checked.
     */
    @Override
    public int isDeviceAllowed(String userId) {
        return Policy.LICENSED;
    }

}
