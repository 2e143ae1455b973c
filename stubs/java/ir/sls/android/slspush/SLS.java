package ir.sls.android.slspush;

import android.content.Context;

/**
 * Stand-in for the push SDK's entry point (the SDK itself can't be had here): init answers the
 * callback with 1 when a sender id is given and -1 when it is empty. Nothing else is done.
 */
public class SLS {
	public static void init(Context context, String sid, IFinishedInit callback) {
		callback.finishedInit(sid != null && sid.length() > 0 ? 1 : -1);
	}
}
