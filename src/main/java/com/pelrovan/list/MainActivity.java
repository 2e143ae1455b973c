/*
 * Shows a list of ads in one of two modes, picked by the launching intent's "Offline_List" extra:
 * an online list backed by AdListLoader's parallel lists, or an offline list backed by
 * OfflineAdList's. onCreate builds the whole layout in code, picks the adapter or an empty-list
 * message, and records views: locally through ReportStore when offline, and as one posted view
 * report per ad when online. Tapping a row dispatches on that ad's intent type to a view, call,
 * SMS, email, edit or app action. Online "download_install" rows move a per-row status string
 * through download, install and launch, and AppDownloadTask, its poller and the cancel flags all
 * share that status. View, click and install reports are POSTed to a web service with device,
 * network and location fields.
 */
package com.pelrovan.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrovan.ads.offline.AdConfig;
import com.pelrovan.ads.offline.AdvertisingIdCache;
import com.pelrovan.ads.offline.DeviceIdentifier;
import com.pelrovan.ads.offline.DeviceInfo;
import com.pelrovan.ads.offline.DeviceLocation;
import com.pelrovan.ads.offline.HttpClientHelper;
import com.pelrovan.ads.offline.InstallationId;
import com.pelrovan.ads.offline.MarketChecker;
import com.pelrovan.ads.offline.ReportSender;
import com.pelrovan.ads.offline.ReportStore;
import com.pelrovan.list.ads.AdLinkImageLoader;
import com.pelrovan.list.ads.OfflineAdList;
import com.pelrovan.list.ads.RetryImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {

	/**
	 * Set only in online mode, so it stays null for the offline list; checkForNewInstalledApps
	 * tests for null before using it.
	 */
	OnlineListAdapter adapter;

	/**
	 * One flag per online ad, indexed like AdListLoader.adIds and filled with false in onCreate. A
	 * tap on a downloading row sets its flag to true, and AppDownloadTask checks the flag after
	 * each buffer it writes.
	 */
	ArrayList<Boolean> cancel = new ArrayList<Boolean>();
	ReportStore report_store;
	/**
	 * Static and set in onCreate. The adapters compute text sizes in pixels and divide them by
	 * this value before calling setTextSize.
	 */
	static float density = 1.0f;
	/**
	 * Holds "View" or "Click". Each AdReportTask copies it when the task is built, so the sender
	 * methods assign it before they create tasks.
	 */
	String View_Click = "View";
	MarketChecker markets;
	/**
	 * Sent as token_identity in view and click reports. It comes from the "identity" intent extra
	 * and is null when that extra is absent.
	 */
	String identity="";
	/**
	 * Defaults to the offline list when the launching intent carries no "Offline_List" extra.
	 */
	Boolean Offline_List = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which runs at the very end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Stored before any adapter row is built, because getView divides its text sizes by it.
		density = getResources().getDisplayMetrics().density;
		markets = new MarketChecker();
		// Built here so that applyMarketPackage can rewrite view links when an online "view" ad is
		// tapped.
		markets.buildMarketNames(getApplicationContext());
		identity=getIntent().getStringExtra("identity");
		Offline_List=getIntent().getBooleanExtra("Offline_List",true);
		
		if (Offline_List){
			// Prunes offline ads whose images are missing, before the emptiness checks below read
			// OfflineAdList.titles.
			OfflineAdList.removeMissingImages();
		}
		report_store=new ReportStore(getApplicationContext());
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int windowwidth = getResources().getDisplayMetrics().widthPixels;
		int windowheight = getResources().getDisplayMetrics().heightPixels;
		// The shorter screen side. For example, on a 720x1280 screen it is 720, which makes the
		// divider height below 720*4/100 = 28 px.
		int relWidthMin = windowheight > windowwidth ? windowwidth
				: windowheight;

		RelativeLayout.LayoutParams paramsMain = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);// width, height

		// A provider title label, 30 px tall and pinned bottom-left. Only the online layout adds
		// it; tapping it calls goToVisitsaz.
		RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 30);// width, height

		paramsText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsText.setMargins(20, 0, 0, 0);

		TextView tvShowInfo = new TextView(getApplicationContext());
		tvShowInfo.setLayoutParams(paramsText);
		tvShowInfo.setText(AdConfig.providerTitle);
		tvShowInfo.setTextColor(Color.parseColor("#b2cb3b"));

		RelativeLayout rlMain = new RelativeLayout(this);

		LinearLayout llMain = new LinearLayout(this);
		ListView lview = new ListView(this);

		lview.setLayoutParams(paramsMain);

		llMain.setBackgroundColor(Color.parseColor("#e5e5e5"));
		llMain.setGravity(Gravity.CENTER);
		rlMain.setBackgroundColor(Color.parseColor("#e5e5e5"));
		rlMain.setGravity(Gravity.CENTER);

		lview.setBackgroundColor(Color.parseColor("#e5e5e5"));
		lview.setDivider(new ColorDrawable(Color.parseColor("#e5e5e5")));

		lview.setDividerHeight(relWidthMin * 4 / 100);

		RelativeLayout.LayoutParams lpLL = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// paramsMain is reassigned here for llMain, which wraps its content and is centered at the
		// top. The MATCH_PARENT params created earlier stay with the ListView.
		paramsMain = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		llMain.setGravity(Gravity.CENTER);
		llMain.setPadding(relWidthMin * 4 / 100, 10, relWidthMin * 4 / 100, 30);
		llMain.setOrientation(LinearLayout.VERTICAL);
		paramsMain.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsMain.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		llMain.setLayoutParams(paramsMain);

		// Reads listSelector from the theme's list view style, so rows get the platform's pressed
		// highlight.
		int[] attrs = new int[] { android.R.attr.listSelector };
		TypedArray ta = obtainStyledAttributes(null, attrs,
				android.R.attr.listViewStyle, 0);
		Drawable lvSelector = ta.getDrawable(0);
		lview.setSelector(lvSelector);

		Drawable shadow = getResources().getDrawable(
				android.R.drawable.divider_horizontal_dark);

		TextView emptyText = new TextView(getApplicationContext());
		RelativeLayout.LayoutParams emptyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		emptyText.setGravity(Gravity.CENTER);
		emptyp.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyText.setTextColor(Color.parseColor("#333333"));
		// The size is computed as integer pixels and then divided by density. For example,
		// 720*6/100 = 43, and 43/2.0 gives 21.5.
		emptyText.setTextSize(relWidthMin*6/100/density);
		// The default text covers an online load that produced nothing. When
		// OfflineAdList.noOfflineAds is set, the next line replaces it with the empty-list text.
		emptyText.setText("ارتباط با سرور میسر نشد. لطفا اینترنت دستگاه را بررسی نمایید");
		if (OfflineAdList.noOfflineAds){
			emptyText.setText("در حال حاضر این لیست خالی است، لطفا بعدا امتحان کنید.");
		}
		// Loads the font from the assets. If that fails, the view keeps the default typeface and
		// no error is shown.
		try{
			Typeface font = Typeface.createFromAsset(getAssets(),
					"Font.ttf");
			emptyText.setTypeface(font);
		}
		catch(Exception e){
			
		}
		emptyText.setLayoutParams(emptyp);

		ImageView iv_loading = new ImageView(getApplicationContext());
		RelativeLayout.LayoutParams imageload = new RelativeLayout.LayoutParams(50, 50);
		imageload.addRule(RelativeLayout.CENTER_IN_PARENT);

		iv_loading.setImageResource(android.R.drawable.spinner_background);
		iv_loading.setLayoutParams(imageload);

		tvShowInfo.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				goToVisitsaz();
			}
		});

		// Tapping the empty-list message closes the activity.
		emptyText.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});

		// The cancel list is sized from the online ad list even in offline mode. Its indices must
		// line up with online list positions.
		for (int i = 0; i < AdListLoader.adIds.size(); i++) {
			cancel.add(false);
		}
		// An online list with no titles shows only the empty message: no list view is added and no
		// view reports are sent.
		if ((!Offline_List) && (AdListLoader.titles.size() == 0)) {

			rlMain.addView(emptyText, RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			// View reports go out only when the online list actually has titles to show.
			if (!Offline_List)
				sendOnlinedisplayallmessage();

			if ((!Offline_List) ) {
				llMain.addView(lview, RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);

				rlMain.addView(llMain);
				rlMain.addView(tvShowInfo);

			}
			else if((Offline_List) && (OfflineAdList.noOfflineAds||(OfflineAdList.titles.size()==0)) ) {

				// The offline list shows the empty message when it is flagged empty or has no
				// titles left after pruning.
				rlMain.addView(emptyText, RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				
			}else if ((Offline_List) && (!OfflineAdList.noOfflineAds) && (OfflineAdList.titles.size() != 0)) {
				// Records one local view for each offline ad id, every time the activity is
				// created with a non-empty offline list.
				storeOfflineDisplay();

				llMain.addView(lview, RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);

				rlMain.addView(llMain);
			}
		}
		// An adapter is set in every branch, including the empty-message branches where lview was
		// never added to the layout.
		if (!Offline_List){
			adapter = new OnlineListAdapter(this);
			lview.setAdapter(adapter);
		}
		else{
			lview.setAdapter(new OfflineListAdapter(this));
		}

		// ListView positions map straight onto indices of the parallel ad lists, because the list
		// has no header rows.
		lview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (!Offline_List)
					start_Online_intent(position);
				else
					start_Offline_intent(position);

			}

		});

		setContentView(rlMain);

	}

	/**
	 * Records the click and shows the toast first, then builds an intent from OfflineAdList's
	 * parallel lists at this position. Each branch starts the intent from the application context,
	 * which requires FLAG_ACTIVITY_NEW_TASK. Any exception, such as no app being able to handle
	 * the intent, is swallowed after the click has already been stored.
	 */
	final void start_Offline_intent(int position) {
		storeOfflineclick(position);
		// The market names are rebuilt on every tap, replacing the instance that onCreate made.
		markets = new MarketChecker();
		markets.buildMarketNames(getApplicationContext());
		String adId = OfflineAdList.adIds.get(position);
		String AdIntentType = OfflineAdList.intentTypes.get(position);
		String AdIntent = OfflineAdList.intents.get(position);
		String Linkblock_Text = OfflineAdList.defaultTexts.get(position);

		try {

			if (AdIntentType.equals("view")) {// View/url
				// The intent is passed as a one-element array to applyMarketPackage, and the
				// string it returns becomes the data URI. Whatever sits in intent[0] after that
				// call is the intent that gets started.
				final Intent[] intent = new Intent[1];
				intent[0] = new Intent(Intent.ACTION_VIEW);
				intent[0].setData(Uri.parse(markets.applyMarketPackage(intent,
						AdIntent)));
				// An empty link sets the data but starts nothing.
				if (!AdIntent.equals("")) {
					intent[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent[0]);
				}
			} else if (AdIntentType.equals("call")) {// Call/tel
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A tel: URI with ACTION_VIEW opens the dialer with the number filled in; it does
				// not place the call.
				intent.setData(Uri.parse("tel:" + AdIntent));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
			} else if (AdIntentType.equals("sms")) {// Sms/sms
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the SMS app through the mms-sms type, with the ad's intent as the
				// recipient address and its default text as the body.
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("address", AdIntent);
				intent.putExtra("sms_body", Linkblock_Text);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);

			} else if (AdIntentType.equals("email")) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { AdIntent });
				try {
					// The default text holds the subject and body separated by AdConfig.separator,
					// which split treats as a regex. For example, "Hi" + separator + "Body" gives
					// subject "Hi" and text "Body". With fewer than two parts, reading
					// emailparts[1] throws and both extras are set to empty.
					String[] emailparts = Linkblock_Text
							.split(AdConfig.separator);

					intent.putExtra(Intent.EXTRA_SUBJECT, emailparts[0]);
					intent.putExtra(Intent.EXTRA_TEXT, emailparts[1]);
				} catch (Exception ex) {
					intent.putExtra(Intent.EXTRA_SUBJECT, "");
					intent.putExtra(Intent.EXTRA_TEXT, "");
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The chooser also needs NEW_TASK, because it is started from the application
				// context.
				Intent chooser = Intent.createChooser(intent, "Send Email");
				chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(chooser);

			} else if (AdIntentType.equals("edit")) {// edit

				Intent intent = new Intent(Intent.ACTION_EDIT);

				intent.setData(Uri.parse(AdIntent));
				if (!AdIntent.equals("")) {
					if (!isAppInstalled(AdIntent.substring(AdIntent.lastIndexOf("=") + 1))) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
					}
				}
			} else if (AdIntentType.equals("app")) {
				// The "app" type opens this app's own launch intent.
				Intent launchInformation = getApplicationContext()
						.getPackageManager().getLaunchIntentForPackage(
								getPackageName());
				getApplicationContext().startActivity(launchInformation);

			}
		} catch (Exception ex) {

		}

	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an absent package, and that exception is
	 * the test. The install poller also calls this method from its own thread.
	 */
	public boolean isAppInstalled(String packageName) {
		boolean isInstalled = false;
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * Sends the click report first, then switches on the ad's intent type. These actions start
	 * from the activity, so no NEW_TASK flag is needed. A null type, or an index past the end of a
	 * list, throws and is swallowed by the outer catch.
	 */
	final void start_Online_intent(int position) {
		sendOnlineclickmessage(position);
		try {
			switch (AdListLoader.intentTypes.get(position)) {
			case "view":
				// View/url
				final Intent[] intent = new Intent[1];
				intent[0] = new Intent(Intent.ACTION_VIEW);
				intent[0].setData(Uri.parse(markets.applyMarketPackage(intent,
						AdListLoader.intents.get(position))));

				startActivity(intent[0]);

				break;
			case "video":// Video/video
				Intent intent22 = new Intent(Intent.ACTION_VIEW);
				intent22.setDataAndType(Uri
						.parse(AdListLoader.intents.get(position)), "video/*");

				startActivity(intent22);

				break;

			case "call":// Call/tel
				Intent intent6 = new Intent(Intent.ACTION_VIEW);
				intent6.setData(Uri.parse("tel:"
						+ AdListLoader.intents.get(position)));
				startActivity(intent6);

				break;
			case "sms":// Sms/sms
				Intent intents = new Intent(Intent.ACTION_VIEW);
				intents.setType("vnd.android-dir/mms-sms");
				intents.putExtra("address", AdListLoader.intents.get(position));
				intents.putExtra("sms_body", AdListLoader.smsEmails
						.get(position));
				startActivity(intents);
				break;

			case "email":
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { AdListLoader.intents.get(position) });
				try {
					String[] emailparts = AdListLoader.smsEmails.get(position)
							.split(AdConfig.separator);

					emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailparts[0]);
					emailIntent.putExtra(Intent.EXTRA_TEXT, emailparts[1]);
				} catch (Exception ex) {
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				}
				startActivity(Intent.createChooser(emailIntent, "Send Email"));

				break;
			case "edit":// edit

				Intent intent7 = new Intent(Intent.ACTION_EDIT);

				intent7.setData(Uri.parse(AdListLoader.intents.get(position)));
				if (!AdListLoader.intents.get(position).equals("")) {
					startActivity(intent7);
				}
				break;
			case "download_install":
				// statuses: 0 idle, 1 downloading, 2 downloaded, 3 installed, 4 failed

				AppDownloadTask downloader = new AppDownloadTask();
				// The activity is passed as the context the task later uses to open the package
				// installer.
				downloader.setContext(MainActivity.this);


					// From idle or failed: mark the row as downloading, clear its cancel flag, and
					// pass the URL plus the position as a string, which downloadApk parses back.
					if (AdListLoader.statuses.get(position).equals("0")
							|| AdListLoader.statuses.get(position).equals("4")) {
						AdListLoader.statuses.set(position, "1");
						cancel.set(position, false);
						String[] downloadParams = new String[2];
						downloadParams[0] = AdListLoader.intents.get(position);
						downloadParams[1] = "" + position;
						// On Honeycomb and later, the thread pool executor lets several downloads
						// and reports run side by side instead of one after another.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							downloader.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									downloadParams);
						else
							downloader.execute(downloadParams);
					} else if (AdListLoader.statuses.get(position).equals("1")) {
						// A tap while downloading sets the cancel flag and resets the status to
						// idle. The running task then sees the flag, deletes its partial file and
						// changes nothing more.
						cancel.set(position, true);
						AdListLoader.statuses.set(position, "0");
					} else if (AdListLoader.statuses.get(position).equals("2")) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							// This path must match the one AppDownloadTask writes:
							// /mnt/sdcard/Download/<adId>.apk.
							i.setDataAndType(
									Uri.fromFile(new File(
											"/mnt/sdcard/Download/"
													+ AdListLoader.adIds
															.get(position)
													+ ".apk")),
									"application/vnd.android.package-archive");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							// Schedules a check 10 seconds after the installer opens.
							check_send_install_report(position);
						} catch (Exception ex) {

						}
					} else if (AdListLoader.statuses.get(position).equals("3")) {
						try {
							// For an installed row, opens the package's launch intent. A package
							// with no launcher yields null, which makes startActivity throw, and
							// that exception is swallowed.
							startActivity(getPackageManager()
									.getLaunchIntentForPackage(
											AdListLoader.packages
													.get(position)));
						} catch (Exception ex) {

						}
					}

				// Redraws the rows so the status text and button match the new status. The adapter
				// is non-null here, because this branch runs only in online mode.
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Does something only in online mode, and only when AdListLoader.providerLinkFound is set;
	 * otherwise the tap does nothing.
	 */
	final void goToVisitsaz() {
		if (!Offline_List){
			Intent intent = new Intent(Intent.ACTION_VIEW);
	
			intent.setData(Uri.parse(AdConfig.providerLink));
			if (AdListLoader.providerLinkFound) {
				startActivity(intent);
			}
		}

	}

	/**
	 * View_Click is set before the task is built, because the task copies it in a field
	 * initializer. The toast text is read from AdListLoader.toasts at the same index.
	 */
	private void sendOnlineclickmessage(int ind) {
		View_Click = "Click";
		AdConfig.showToast(getApplicationContext(),AdListLoader.toasts.get(ind));
		AdReportTask sendReportTask = new AdReportTask(ind);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			sendReportTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		else
			sendReportTask.execute();

	}

	/**
	 * An offline click shows the ad's toast and stores the click locally; no network call is made.
	 */
	private void storeOfflineclick(int ind) {
		
		AdConfig.showToast(getApplicationContext(),OfflineAdList.toasts.get(ind));

		report_store.recordClick(OfflineAdList.adIds.get(ind));

	}

	/**
	 * Records a view for each entry in the list, so an id that appears twice is recorded twice.
	 */
	private void storeOfflineDisplay(){
		for (int i = 0; i < OfflineAdList.adIds.size(); i++) {
			report_store.recordView(OfflineAdList.adIds.get(i));
		}

	}
	/**
	 * Collects device, network and location fields on a background thread and POSTs one view or
	 * click report for the online ad at pos.
	 */
	private class AdReportTask extends
			AsyncTask<Void, Void, Void> {

		DeviceIdentifier phoneIdProvider;
		private int pos;
		// the kind of report is the one asked for when the task was made
		private String viewClick = View_Click;

		public AdReportTask(int i) {
			pos = i;
			// Built in the constructor, which runs on the thread that creates the task.
			phoneIdProvider = new DeviceIdentifier(getApplicationContext());
		}

		@Override
		protected Void doInBackground(Void... params) {
			return sendAdReport(params);
		}

		protected Void sendAdReport(final Void... params) {
			HttpClientHelper httpHelper = new HttpClientHelper();

			List<NameValuePair> paramss = new ArrayList<NameValuePair>();

			List<NameValuePair> headers = new ArrayList<NameValuePair>();

			// The instance is not kept; the report reads DeviceLocation's static fields further
			// down.
			new DeviceLocation(
					getApplicationContext());
			headers.add(new BasicNameValuePair("Accept", "application/json"));

			String phoneId1 = phoneIdProvider.getDeviceId();

			String phoneId2 = new InstallationId(getApplicationContext())
					.getInstallationId();
			String network = get_network(getApplicationContext());

			TelephonyManager manager = (TelephonyManager) getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();

			// The ip field is always sent as an empty string.
			String ip="";

			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String product = Build.PRODUCT;
			String screenSize = DeviceInfo
					.getScreenSize(MainActivity.this);
			String Version = DeviceInfo
					.getVersionName(getApplicationContext());
			// The string form of the platform SDK level.
			String sdkVersion = Build.VERSION.SDK;
			String packageName = getPackageName();

			paramss.add(new BasicNameValuePair("phoneId1", phoneId1));
			paramss.add(new BasicNameValuePair("phoneId2", phoneId2));
			paramss.add(new BasicNameValuePair("packageName", packageName));
			paramss.add(new BasicNameValuePair("adId", AdListLoader.adIds
					.get(pos)));
			paramss.add(new BasicNameValuePair("ip", ip));

			paramss.add(new BasicNameValuePair("networkType", network));
			paramss.add(new BasicNameValuePair("carrierName", carrierName));
			paramss.add(new BasicNameValuePair("manufacturer", manufacturer));
			paramss.add(new BasicNameValuePair("model", model));
			paramss.add(new BasicNameValuePair("device", device));
			paramss.add(new BasicNameValuePair("product", product));
			paramss.add(new BasicNameValuePair("Version", Version));
			paramss.add(new BasicNameValuePair("sdkVersion", sdkVersion));
			paramss.add(new BasicNameValuePair("latitude", DeviceLocation.latitude));
			paramss.add(new BasicNameValuePair("longitude", DeviceLocation.longitude));
			paramss.add(new BasicNameValuePair("city", DeviceLocation.city));
			paramss.add(new BasicNameValuePair("state", DeviceLocation.state));
			paramss.add(new BasicNameValuePair("country", DeviceLocation.country));
			paramss.add(new BasicNameValuePair("cid", DeviceLocation.cid));
			paramss.add(new BasicNameValuePair("mcc", DeviceLocation.mcc));
			paramss.add(new BasicNameValuePair("mnc", DeviceLocation.mnc));
			paramss.add(new BasicNameValuePair("lac", DeviceLocation.lac));
			String GAI = new AdvertisingIdCache(getApplicationContext())
					.getAdvertisingId();
			paramss.add(new BasicNameValuePair("GAI", GAI));
			paramss.add(new BasicNameValuePair("token_identity", identity));
			paramss.add(new BasicNameValuePair("screenSize", screenSize));

			try {
				// The host number comes from AdConfig. View reports post to the "alavi" path and
				// click reports to the "alaci" path; any other kind posts nothing.
				String wsNumber = AdConfig.getWebserviceSuffix(MainActivity.this);
				if (viewClick == "View")
					httpHelper.send(HttpClientHelper.HttpMethod.POST,
							"https://webservice" + wsNumber
									+ ".adprovider.example/ads.svc/alavi/",
							headers, paramss);
				else if (viewClick == "Click")
					httpHelper.send(HttpClientHelper.HttpMethod.POST,
							"https://webservice" + wsNumber
									+ ".adprovider.example/ads.svc/alaci/",
							headers, paramss);

			} catch (Exception e) {
				// A failed send is itself reported through ReportSender, with a label, the
				// exception text and "AppList" as the source.
				ReportSender reportsender= new ReportSender(getApplicationContext());
				String detailsSendReport[] = {"alavi or alaci webservices", e.toString(),"AppList"};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					reportsender.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							detailsSendReport);
				else
					reportsender.execute(detailsSendReport);

				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Sets the kind to "View", then starts one report task per online ad id; on Honeycomb and
	 * later they run in parallel.
	 */
	private void sendOnlinedisplayallmessage() {
		View_Click = "View";
		for (int i = 0; i < AdListLoader.adIds.size(); i++) {
			AdReportTask sendReportTask = new AdReportTask(i);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				sendReportTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				sendReportTask.execute();

		}

	}

	/**
	 * Maps TelephonyManager's network type code to a label. A code not listed in the switch leaves
	 * the result as an empty string.
	 */
	public String get_network(Context context) {
		String rez = "";
		int networktype;

		TelephonyManager tManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));

		networktype = tManager.getNetworkType();

		switch (networktype) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			rez = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			rez = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			rez = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			rez = "EVDO rev. 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			rez = "EVDO rev. A";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			rez = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			rez = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			rez = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			rez = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			rez = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			rez = "eHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			rez = "EVDO rev. B";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			rez = "HSPA+";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			rez = "iDen";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			rez = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			rez = "Unknown";
			break;
		}

		return rez;
	}

	/**
	 * The Handler is bound to the looper of the calling thread, here the UI thread.
	 * InstallCheckTask runs 10 seconds later with the activity and the row index.
	 */
	public void check_send_install_report(int ind) {
		new Handler().postDelayed(new InstallCheckTask(MainActivity.this, ind), 10 * 1000);
	}

	
	/**
	 * Logs the status code and posts an install result report for that online row on a background
	 * thread.
	 */
	void install_result(String status, int position) {
		Log.d("install_res", " code = " + status);

		InstallResultReportTask reportTask = new InstallResultReportTask(getApplicationContext(),
				position);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			reportTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, status);
		else
			reportTask.execute(status);
	}

	/**
	 * Downloads the APK for one online row to /mnt/sdcard/Download/<adId>.apk and opens the
	 * installer from the background thread. Then, on the UI thread, it sets the row's status and
	 * starts a poller that waits for the package to appear.
	 */
	public class AppDownloadTask extends AsyncTask<String, Integer, Void> {

		Context context;

		private int totalLength;
		private String fileName;
		String packageName;

		Boolean err = false;
		Boolean new_completed = false;
		/**
		 * The expected byte count. It starts at 100000 and is replaced by the server's content
		 * length once the connection opens.
		 */
		int br = 100000;
		/**
		 * Runs on its own thread and reads updating. updating is atomic because that thread reads
		 * it while other code sets it. updateHandler receives one message when the package is
		 * found.
		 */
		protected InstallPoller poller = new InstallPoller();
		protected AtomicBoolean updating = new AtomicBoolean(false);
		protected Handler updateHandler = new RefreshHandler(this);

		/**
		 * Parsed from args[1]; it indexes AdListLoader's lists and the activity's cancel flags.
		 */
		int row_index;

		public void setContext(Context con) {
			context = con;
		}

		@Override
		protected Void doInBackground(String... args) {
			return downloadApk(args);
		}

		@Override
		protected void onPostExecute(Void params) {
			onDownloadFinished(params);
		}

		protected Void downloadApk(String... args) {
			String fileUrl = args[0];
			int total_result = 0;
			URL url;
			try {
				url = new URL(fileUrl);
				row_index = Integer.parseInt(args[1]);
				fileName = AdListLoader.adIds.get(row_index);
				packageName = AdListLoader.packages.get(row_index);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");

				conn.connect();

				// With no length from the server, getContentLength returns -1. br then becomes -1,
				// each chunk clamps total_result to -1, and the final check marks the download
				// complete.
				int tt = conn.getContentLength();
				br = tt;
				int prog_first_value = tt / 100;
				totalLength = tt;
				File outputDir = new File("/mnt/sdcard/Download/");
				outputDir.mkdirs();

				File outputFile = new File(outputDir, fileName + ".apk");
				// Removes any earlier file for the same ad id before writing the new one.
				if (outputFile.exists()) {
					outputFile.delete();
				}
				FileOutputStream fos = new FileOutputStream(outputFile);

				InputStream is = conn.getInputStream();

				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ((len1 = is.read(buffer)) != -1) {
					total_result = total_result + len1;
					fos.write(buffer, 0, len1);
					Log.d("download zzt oooo", "" + len1);

					// Clamps the count so it never exceeds the expected length. For example, with
					// br = 5000 and 6000 bytes read, total_result becomes 5000 and the
					// completeness test passes.
					if (total_result > br) {
						total_result = br;
					}
					if ((int) ((total_result + 1e-6) / br * 100.0) > 100) {

					}
					// Checked after each 1024-byte buffer. On cancel the partial file is deleted,
					// and the task returns with new_completed false, so onDownloadFinished leaves
					// the row alone.
					if (cancel.get(row_index)) {
						err = false;
						new_completed = false;
						deleteIncompleteFile();
						return null;
					}
				}
				// The download counts as complete only when at least the advertised length
				// arrived.
				if (br <= total_result) {
					new_completed = true;
				}

				fos.close();
				is.close();
				try {
					// Skips the installer if the row was cancelled between the end of the loop and
					// this point.
					if (!cancel.get(row_index)) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.fromFile(new File(
								"/mnt/sdcard/Download/" + fileName + ".apk")),
								"application/vnd.android.package-archive");
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				} catch (Exception ex) {

				}
			} catch (Exception e) {
				// A failed download reports install status "2" when storage write permission is
				// granted and "0" otherwise. err makes onDownloadFinished mark the row failed.
				Log.e("download app", "list! " + e);
				err = true;
				if (checkWriteExternalPermission())
					install_result("2", row_index);
				else
					install_result("0", row_index);
				err = true;

			}
			return null;
		}

		/**
		 * Runs on the UI thread after the download. For a cancelled row it does nothing, since the
		 * tap already reset the status. Otherwise it starts polling after a complete download,
		 * schedules the timeout task, deletes an incomplete or failed file, and sets the status to
		 * "2" or "4".
		 */
		protected void onDownloadFinished(Void params) {
			if (!cancel.get(row_index)) {
				if (new_completed) {
					updating.set(true);
					// Each task owns one poller, and a Thread can be started only once, so this
					// runs at most once per task.
					poller.start();
				}

				// UpdateTimeoutTask receives this task and runs 30 seconds later, whatever the
				// download's outcome.
				new Handler().postDelayed(new UpdateTimeoutTask(this),
						30 * 1000);
				deleteIncompleteFile();

				if (new_completed) {
					AdListLoader.statuses.set(row_index, "2");
					adapter.notifyDataSetChanged();

				} else {
					if (err) {
						AdListLoader.statuses.set(row_index, "4");
						adapter.notifyDataSetChanged();

					}
				}
				super.onPostExecute(params);
			}
		}

		/**
		 * Keeps the file only when the download completed without error, so the installer can
		 * still open it.
		 */
		private void deleteIncompleteFile() {
			// download canceled, incomplete or failed
			if (!new_completed || err) {
				File outputFile = new File("/mnt/sdcard/Download/" + fileName
						+ ".apk");
				outputFile.delete();
			}
		}

		/**
		 * Checks once a second whether the downloaded package is installed. On the first hit it
		 * sends an empty message to updateHandler and clears updating. The loop also ends whenever
		 * another holder of updating clears it.
		 */
		protected class InstallPoller extends Thread implements Runnable {

			@Override
			public void run() {
				Log.d("updateTask zzt", "" + updating.get());
				while (updating.get()) {
					try {
						Log.d("updater zzt",
								""
										+ android.os.Process
												.getThreadPriority(android.os.Process
														.myTid()));

						// packageName was read from AdListLoader.packages at row_index when the
						// download started.
						if (isAppInstalled(packageName)) {
							Message msg = updateHandler.obtainMessage();
							msg.obj = "";
							updateHandler.sendMessage(msg);
							updating.set(false);
						}
						// The sleep comes after the check, so a package that is already installed
						// is reported without waiting a second.
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

				Log.d("updateTask is Running", "" + updating.get());

			}

		}

	}

	/**
	 * checkCallingOrSelfPermission, called from this app's own process, reports this app's grant
	 * of the storage write permission.
	 */
	private boolean checkWriteExternalPermission()
	{
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int res = getApplicationContext().checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		// Runs before super.onResume, so rows installed while the user was away show as installed.
		checkForNewInstalledApps();
		super.onResume();

	}

	/**
	 * Marks every online "download_install" row whose package is now installed as "3", whatever
	 * its previous status was. The loop runs over statuses' size and reads intentTypes and
	 * packages at the same index, so those lists must be at least as long.
	 */
	private void checkForNewInstalledApps() {
		Boolean updated = false;
		for (int i = 0; i < AdListLoader.statuses.size(); i++) {
			if (AdListLoader.intentTypes.get(i).equals("download_install")) {
				if (isAppInstalled(AdListLoader.packages.get(i))) {
					AdListLoader.statuses.set(i, "3");
					updated = true;
				}
			}
		}
		// the offline list has no online adapter
		if (updated && adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * POSTs one install status for an online ad to the "adi" path. Its fields match the click
	 * report, except that the version key is packageVersion and a status field is added.
	 */
	private class InstallResultReportTask extends
			AsyncTask<String, Void, Void> {

		/**
		 * The field initializer runs on the thread that constructs the task.
		 */
		DeviceIdentifier phoneIdProvider = new DeviceIdentifier(getApplicationContext());
		Context context;
		int position;

		InstallResultReportTask(Context con, int ind) {
			context = con;
			position = ind;
		}

		@Override
		protected Void doInBackground(String... params) {
			return sendInstallReport(params);
		}

		protected Void sendInstallReport(final String... params) {
			HttpClientHelper httpHelper = new HttpClientHelper();
			String status = params[0];
			List<NameValuePair> paramss = new ArrayList<NameValuePair>();

			List<NameValuePair> headers = new ArrayList<NameValuePair>();

			new DeviceLocation(
					getApplicationContext());
			String phoneId1 = phoneIdProvider.getDeviceId();
			String phoneId2 = new InstallationId(context).getInstallationId();
			String network = get_network(getApplicationContext());

			TelephonyManager manager = (TelephonyManager) getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();

			String ip="";

			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String product = Build.PRODUCT;
			String screenSize = DeviceInfo.getScreenSize(context);
			String version = DeviceInfo
					.getVersionName(getApplicationContext());
			String sdkVersion = Build.VERSION.SDK;
			String packageName = getPackageName();

			headers.add(new BasicNameValuePair("Accept", "application/json"));

			paramss.add(new BasicNameValuePair("phoneId1", phoneId1));
			paramss.add(new BasicNameValuePair("phoneId2", phoneId2));
			paramss.add(new BasicNameValuePair("packageName", packageName));
			paramss.add(new BasicNameValuePair("adId", AdListLoader.adIds
					.get(position)));
			paramss.add(new BasicNameValuePair("ip", ip));

			paramss.add(new BasicNameValuePair("networkType", network));
			paramss.add(new BasicNameValuePair("carrierName", carrierName));
			paramss.add(new BasicNameValuePair("manufacturer", manufacturer));
			paramss.add(new BasicNameValuePair("model", model));
			paramss.add(new BasicNameValuePair("device", device));
			paramss.add(new BasicNameValuePair("product", product));
			paramss.add(new BasicNameValuePair("packageVersion", version));
			paramss.add(new BasicNameValuePair("sdkVersion", sdkVersion));
			paramss.add(new BasicNameValuePair("latitude", DeviceLocation.latitude));
			paramss.add(new BasicNameValuePair("longitude", DeviceLocation.longitude));
			paramss.add(new BasicNameValuePair("city", DeviceLocation.city));
			paramss.add(new BasicNameValuePair("state", DeviceLocation.state));
			paramss.add(new BasicNameValuePair("country", DeviceLocation.country));
			paramss.add(new BasicNameValuePair("cid", DeviceLocation.cid));
			paramss.add(new BasicNameValuePair("mcc", DeviceLocation.mcc));
			paramss.add(new BasicNameValuePair("mnc", DeviceLocation.mnc));
			paramss.add(new BasicNameValuePair("lac", DeviceLocation.lac));
			String GAI = new AdvertisingIdCache(getApplicationContext())
					.getAdvertisingId();
			paramss.add(new BasicNameValuePair("GAI", GAI));
			// Unlike view and click reports, this report sends AdConfig.emptyValue instead of the
			// activity's identity.
			paramss.add(new BasicNameValuePair("token_identity", AdConfig.emptyValue));
			paramss.add(new BasicNameValuePair("screenSize", screenSize));
			paramss.add(new BasicNameValuePair("status", status));

			try {
				String wsNumber = AdConfig.getWebserviceSuffix(context);
				httpHelper.send(HttpClientHelper.HttpMethod.POST,
						"https://webservice" + wsNumber
								+ ".adprovider.example/ads.svc/adi/", headers,
						paramss);

			} catch (Exception e) {
				ReportSender reportsender= new ReportSender(getApplicationContext());
				String detailsSendReport[] = {"ires web service", e.toString(),"List"};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					reportsender.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							detailsSendReport);
				else
					reportsender.execute(detailsSendReport);

				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Backed by AdListLoader.adIds, but the count comes from titles. Each getView builds a fresh
	 * row and ignores convertView. The row height is one third of the shorter screen side after
	 * subtracting 20 px.
	 */
	public class OnlineListAdapter extends ArrayAdapter<String> {

		Context context;

		public OnlineListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, AdListLoader.adIds);
			this.context = context;
		}

		@Override
		public int getCount() {

			// Every other parallel list read in getView must have at least this many entries.
			return AdListLoader.titles.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// 20 px comes off each side. For example, 720x1280 gives 700x1260, so relativeWidth is
			// 700 and horizontal is 233.
			int windowwidth = getResources().getDisplayMetrics().widthPixels - 20;
			int windowheight = getResources().getDisplayMetrics().heightPixels - 20;
			int relativeWidth = windowheight > windowwidth ? windowwidth
					: windowheight;

			int horizontal = relativeWidth / 3;

			LinearLayout llfirst = new LinearLayout(context);
			llfirst.setOrientation(LinearLayout.HORIZONTAL);
			llfirst.setHorizontalGravity(Gravity.CENTER);
			llfirst.setVerticalGravity(Gravity.CENTER_VERTICAL);
			llfirst.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					horizontal));
			llfirst.setBackgroundColor(Color.parseColor("#ffffff"));

			View v = new View(getApplicationContext());
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(10, 10);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			v.setLayoutParams(param);

			LinearLayout parent_linear = new LinearLayout(context);
			parent_linear.setOrientation(LinearLayout.VERTICAL);
			parent_linear.setVerticalGravity(Gravity.TOP);
			parent_linear.setHorizontalGravity(Gravity.RIGHT);
			// The text column width is windowwidth minus the icon cell minus 2% of horizontal.
			// With the example, 700 - 233 - 4 = 463.
			RelativeLayout.LayoutParams parent_layout_params = new RelativeLayout.LayoutParams(
					windowwidth - horizontal - (horizontal * 2 / 100),
					horizontal);
			parent_linear.setPadding(0, horizontal * 1 / 100, 0, 0);
			parent_linear.setLayoutParams(parent_layout_params);

			parent_layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			parent_linear.setBackgroundColor(Color.parseColor("#ffffff"));
			RelativeLayout.LayoutParams TextAppTitle_LayoutParams = new RelativeLayout.LayoutParams(
					windowwidth - horizontal - (horizontal * 2 / 100),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView tv_title = new TextView(getApplicationContext());
			tv_title.setGravity(Gravity.RIGHT);
			tv_title.setTextSize((relativeWidth * 5 / 100 / density));
			tv_title.setTextColor(Color.parseColor("#333333"));
			tv_title.setLayoutParams(TextAppTitle_LayoutParams);
			tv_title.setSingleLine(false);

			// The message column is narrower, by 20% of horizontal. With the example, 700 - 233 -
			// 46 = 421.
			RelativeLayout.LayoutParams TextAppMessage_LayoutParams = new RelativeLayout.LayoutParams(
					windowwidth - horizontal - (horizontal * 20 / 100),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView tv_message = new TextView(getApplicationContext());
			tv_message.setGravity(Gravity.RIGHT);
			tv_message.setTextSize((relativeWidth * 4 / 100 / density));
			tv_message.setSingleLine(false);
			tv_message.setLayoutParams(TextAppMessage_LayoutParams);
			tv_message.setTextColor(Color.parseColor("#8c8c8c"));

			try {
				Typeface font = Typeface.createFromAsset(getAssets(),
						"Font.ttf");
				tv_title.setTypeface(font);
				tv_message.setTypeface(font);
			}
			catch(Exception e){
				
			}

			RelativeLayout rl_content = new RelativeLayout(context);
			rl_content.setLayoutParams(new RelativeLayout.LayoutParams(
					windowwidth - horizontal - (horizontal * 2 / 100),
					horizontal));
			rl_content.setBackgroundColor(Color.parseColor("#ffffff"));
			rl_content.setPadding(horizontal * 2 / 100, horizontal * 2 / 100,
					horizontal * 2 / 100, horizontal * 6 / 100);

			tv_title.setText(AdListLoader.titles.get(position));
			String app_message = AdListLoader.messages.get(position);
			// For download rows with status 1 to 4, the ad's message is replaced by a fixed status
			// text; status "0" keeps the ad's message.
			if (AdListLoader.intentTypes.get(position).equals("download_install")) {
				if (AdListLoader.statuses.get(position).equals("1")) {
					app_message = "در حال دانلود ...";
				} else if (AdListLoader.statuses.get(position).equals("2")) {
					app_message = "دانلود تکمیل شد.";
				} else if (AdListLoader.statuses.get(position).equals("3")) {
					app_message = "نصب شد.";
				} else if (AdListLoader.statuses.get(position).equals("4")) {
					app_message = "دانلود با مشکل مواجه شد.";
				}
			}
			tv_message.setText(app_message);

			parent_linear.addView(tv_title);
			parent_linear.addView(tv_message);

			rl_content.addView(parent_linear);

			// The link area is 8/9 of horizontal wide and 8/27 high, each less 4% of horizontal.
			// With horizontal 233: 207 - 9 = 198 by 69 - 9 = 60.
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					(8 * horizontal / 9)-(horizontal*4/100),
					(8 * horizontal / 27)-(horizontal*4/100));
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params2.setMargins((relativeWidth * 2 / 100), 0, 0, 0);

			// A download row that has left idle gets a status button whose text follows the
			// status. Every other row gets a link image loaded by AdImageLoader.
			if (AdListLoader.intentTypes.get(position).equals(
					"download_install")&&!AdListLoader.statuses.get(position).equals("0")) {

				Button statusButton = new Button(getApplicationContext());
				String buttonText = "";

				if (AdListLoader.statuses.get(position).equals("1")) {
					buttonText = "لغو";
				} else if (AdListLoader.statuses.get(position).equals("2")) {
					buttonText = "نصب";
				} else if (AdListLoader.statuses.get(position).equals("3")) {
					buttonText = "اجرا";
				} else if (AdListLoader.statuses.get(position).equals("4")) {
					buttonText = "تلاش مجدد";
				}
				statusButton.setLayoutParams(params2);
				statusButton.setBackgroundColor(Color.parseColor("#e5e5e5"));
				statusButton.setText(buttonText);
				statusButton.setGravity(Gravity.CENTER);
				statusButton.setTextSize((relativeWidth * 4 / 100 / density));
				statusButton.setTextColor(Color.parseColor("#333333"));
				statusButton.setPadding((relativeWidth * 1 / 100),
						(relativeWidth * 1 / 100),
						(relativeWidth * 1 / 100),
						(relativeWidth * 1 / 100));
				try {
					Typeface font = Typeface.createFromAsset(
							getAssets(), "Font.ttf");
					statusButton.setTypeface(font);
					}
					catch(Exception e){
						
					}

				// Not focusable, so the ListView can still receive row clicks. The tag carries the
				// row position for the click listener.
				statusButton.setFocusable(false);
				statusButton.setClickable(true);
				statusButton.setTag(position);
				statusButton.setOnClickListener(new SecondTagClickListener(this));
				rl_content.addView(statusButton);

			} else {
				ImageView iv_linkImage = new ImageView(context);
				iv_linkImage.setLayoutParams(params2);
				// The loader gets the view and the position; the loader object itself is not kept.
				new AdImageLoader(context,
						iv_linkImage, position,0,0);

				iv_linkImage.setClickable(true);
				iv_linkImage.setTag(position);
				iv_linkImage.setOnClickListener(new FirstTagClickListener(this));
				rl_content.addView(iv_linkImage);
			}

			llfirst.addView(rl_content);

			// The icon cell is square: horizontal minus 2% of the short side. With the example,
			// 233 - 14 = 219.
			RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(
					horizontal - relativeWidth * 2 / 100, horizontal
							- relativeWidth * 2 / 100);// width, height
			paramsImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsImage.addRule(RelativeLayout.CENTER_IN_PARENT);

			ImageView iv_icon;
			iv_icon = new ImageView(getApplicationContext());
			iv_icon.setPadding(relativeWidth * 2 / 100,
					relativeWidth * 2 / 100, relativeWidth * 5 / 100,
					relativeWidth * 2 / 100);
			iv_icon.setLayoutParams(paramsImage);
			iv_icon.setImageResource(android.R.drawable.progress_indeterminate_horizontal);

			new AppIconLoader(context,
					iv_icon, position);

			llfirst.addView(iv_icon);
			return llfirst;
		}

	}

	/**
	 * Uses the same row arithmetic as the online adapter, but reads from OfflineAdList. Icons load
	 * through RetryImageLoader and link images through AdLinkImageLoader, and rows have no
	 * download status or button.
	 */
	public class OfflineListAdapter extends ArrayAdapter<String> {

		Context context;

		public OfflineListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, OfflineAdList.adIds);
			this.context = context;
		}

		@Override
		public int getCount() {

			return OfflineAdList.titles.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int windowwidth = getResources().getDisplayMetrics().widthPixels - 20;
			int windowheight = getResources().getDisplayMetrics().heightPixels - 20;
			int relativeWidth = windowheight > windowwidth ? windowwidth
					: windowheight;

			int horizontal = relativeWidth / 3;

			LinearLayout llfirst = new LinearLayout(context);
			llfirst.setOrientation(LinearLayout.HORIZONTAL);
			llfirst.setHorizontalGravity(Gravity.CENTER);
			llfirst.setVerticalGravity(Gravity.CENTER_VERTICAL);
			llfirst.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					horizontal));
			llfirst.setBackgroundColor(Color.parseColor("#ffffff"));

			RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(
					horizontal - relativeWidth * 2 / 100, horizontal
							- relativeWidth * 2 / 100);// width, height
			paramsImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsImage.addRule(RelativeLayout.CENTER_IN_PARENT);

			ImageView iv_icon;
			iv_icon = new ImageView(getApplicationContext());
			iv_icon.setPadding(relativeWidth * 2 / 100,
					relativeWidth * 2 / 100, relativeWidth * 5 / 100,
					relativeWidth * 2 / 100);
			iv_icon.setLayoutParams(paramsImage);
			iv_icon.setImageResource(android.R.drawable.progress_indeterminate_horizontal);

			new RetryImageLoader(context,
					iv_icon, position);

			View v = new View(getApplicationContext());
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(10, 10);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			v.setLayoutParams(param);

			LinearLayout parent_linear = new LinearLayout(context);
			parent_linear.setOrientation(LinearLayout.VERTICAL);
			parent_linear.setVerticalGravity(Gravity.TOP);
			parent_linear.setHorizontalGravity(Gravity.RIGHT);
			RelativeLayout.LayoutParams parent_layout_params = new RelativeLayout.LayoutParams(
					windowwidth - horizontal - (horizontal * 2 / 100),
					horizontal);
			// The params object is already attached, so this rule and the CENTER_IN_PARENT rule
			// added below both apply to parent_linear.
			parent_layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			parent_linear.setPadding(0, horizontal * 1 / 100, 0, 0);
			parent_linear.setLayoutParams(parent_layout_params);
			parent_layout_params.addRule(RelativeLayout.CENTER_IN_PARENT);

			parent_linear.setBackgroundColor(Color.parseColor("#ffffff"));
			RelativeLayout.LayoutParams TextAppTitle_LayoutParams = new RelativeLayout.LayoutParams(
					windowwidth - horizontal - (horizontal * 2 / 100),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView tv_title = new TextView(getApplicationContext());
			tv_title.setGravity(Gravity.RIGHT);
			tv_title.setTextSize((relativeWidth * 5 / 100 / density));
			tv_title.setTextColor(Color.parseColor("#333333"));
			tv_title.setLayoutParams(TextAppTitle_LayoutParams);
			tv_title.setSingleLine(false);

			RelativeLayout.LayoutParams TextAppMessage_LayoutParams = new RelativeLayout.LayoutParams(
					windowwidth - horizontal - (horizontal * 20 / 100),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView tv_message = new TextView(getApplicationContext());
			tv_message.setGravity(Gravity.RIGHT);
			tv_message.setTextSize((relativeWidth * 4 / 100 / density));
			tv_message.setSingleLine(false);
			tv_message.setLayoutParams(TextAppMessage_LayoutParams);
			tv_message.setTextColor(Color.parseColor("#8c8c8c"));

			try {
				Typeface font = Typeface.createFromAsset(getAssets(),
						"Font.ttf");
				tv_title.setTypeface(font);
				tv_message.setTypeface(font);
			}
			catch(Exception e){
				
			}

			ImageView iv_linkImage = new ImageView(context);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					(8 * horizontal / 9)-(horizontal*4/100),
					(8 * horizontal / 27)-(horizontal*4/100));
			
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iv_linkImage.setLayoutParams(params2);
			new AdLinkImageLoader(context,
					iv_linkImage, position,0,0);

			RelativeLayout rl_content = new RelativeLayout(context);
			rl_content.setLayoutParams(new RelativeLayout.LayoutParams(
					windowwidth - horizontal - (horizontal * 2 / 100),
					horizontal));
			rl_content.setBackgroundColor(Color.parseColor("#ffffff"));
			rl_content.setPadding(horizontal * 2 / 100, horizontal * 2 / 100,
					horizontal * 2 / 100, horizontal * 6 / 100);

			// Title and message come straight from OfflineAdList, with no status override.
			tv_title.setText(OfflineAdList.titles.get(position));
			String app_message = OfflineAdList.messages.get(position);

			tv_message.setText(app_message);

			parent_linear.addView(tv_title);
			parent_linear.addView(tv_message);

			rl_content.addView(parent_linear);
			rl_content.addView(iv_linkImage);

			llfirst.addView(rl_content);

			llfirst.addView(iv_icon);
			return llfirst;
		}

	}
}
