/*
 * Turns an ad's action type and target into one Android intent and starts it as a new task,
 * ignoring any failure to launch. The view branch passes its intent to MarketChecker in a
 * one-element array, after MarketChecker builds its market names, and uses the returned string as
 * the data URI. The email branch wraps a send intent in a chooser. An unknown type, or edit with
 * an empty target, builds no intent and returns without doing anything.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an ad's intent by its type, as a new task: view (through the market the address names),
 * call, sms, email (subject and text split on AdConfig.separator), edit and app.
 */
public class AdIntentOpener {

	public static void open(Context context, String type, String target, String text) {
		Intent intent = null;
		if (type.equals("view")) {
			// view[0] is read back after applyMarketPackage, so the intent the array holds at that
			// point is the one that is started.
			Intent[] view = new Intent[] { new Intent(Intent.ACTION_VIEW) };
			MarketChecker markets = new MarketChecker();
			markets.buildMarketNames(context);
			view[0].setData(Uri.parse(markets.applyMarketPackage(view, target)));
			intent = view[0];
		} else if (type.equals("call")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + target));
		} else if (type.equals("sms")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("vnd.android-dir/mms-sms");
			intent.putExtra("address", target);
			intent.putExtra("sms_body", text);
		} else if (type.equals("email")) {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("text/html");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { target });
			// split treats the separator as a regular expression. With "Hi" + separator + "Body",
			// the subject is "Hi" and the text is "Body". Text with no separator becomes the whole
			// subject with an empty body.
			String[] parts = text.split(AdConfig.separator);
			email.putExtra(Intent.EXTRA_SUBJECT, parts[0]);
			email.putExtra(Intent.EXTRA_TEXT, parts.length > 1 ? parts[1] : "");
			intent = Intent.createChooser(email, "Send Email");
		} else if (type.equals("edit") && !target.equals("")) {
			intent = new Intent(Intent.ACTION_EDIT, Uri.parse(target));
		} else if (type.equals("app")) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		if (intent == null)
			return;
		// The caller may pass an application context, as Noti_Click_Handler and SplashActivity do,
		// and starting an activity from one needs this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
		}
	}
}
