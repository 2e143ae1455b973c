/*
 * Exposes location and cell fields as public statics, each preset to "1". The constructor takes a
 * context but sets none of them.
 */
package com.pelrovan.ads.offline;

import android.content.Context;

public class DeviceLocation {

	public static String latitude = "1", longitude = "1", city = "1",
			state = "1", 
			country = "1", mcc = "1", mnc = "1", lac = "1", cid = "1";

	public DeviceLocation(Context context) {
	}

}
