/*
 * Base for the Robolectric tests. Before each test it starts AdServiceStub and a single local HTTP
 * server per JVM, clears the served files and resets the static state of OfflineDownloader,
 * OfflineReporter and MainActivity. It also makes AsyncTasks run on the calling thread. Static
 * helpers build ad XML in the shape the parsers read, point URLs at the local server, and search
 * view trees for texts, types, tags and buttons. Tests that need to hold tasks back override the
 * executor again after this set-up.
 */
package com.pelrovan.ads.offline;

import adservice.AdServiceStub;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the ad service stand-in, a local file server for pages, images and APKs,
 * the app's process-wide state reset as in a new process, and AsyncTasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestEnv {

	/** Paths served by the local file server; other paths ending in .png get a PNG, the rest a 404 page. */
	public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * The PNG answered for unlisted .png paths, read once from the app's drawable
	 * noti_icons_1.png.
	 */
	public static byte[] png;
	/**
	 * Created once and never stopped, so every test class in the JVM shares it and its port.
	 */
	static HttpServer web;

	/**
	 * Reassigned in each set-up from RuntimeEnvironment.
	 */
	protected Application app;

	@Before
	public void setUpEnv() throws Exception {
		AdServiceStub.start();
		// Called on every set-up, so a body, status or posted forms left by one test do not carry
		// into the next.
		AdServiceStub.reset();
		startWeb();
		files.clear();
		// Static fields keep their values across tests in one JVM, so they are set back to the
		// values a new process starts with.
		OfflineDownloader.downloaded = false;
		OfflineReporter.pendingSend = true;
		// Runnable::run makes each AsyncTask's background work run inside execute() on the test
		// thread, so tests can assert right after a call without waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// MainActivity's static splash, applist and noti_queue fields are nulled by reflection so
		// a previous test's instances are not reused.
		for (String field : new String[] { "splash", "applist", "noti_queue" })
			ReflectionHelpers.setStaticField(com.dranolia.instaer.MainActivity.class, field, null);
	}

	static synchronized void startWeb() throws IOException {
		// The guard keeps later set-ups from binding another server, and synchronized keeps two
		// callers from both passing it.
		if (web != null)
			return;
		png = Files.readAllBytes(new File("src/main/res/drawable/noti_icons_1.png").toPath());
		// Port 0 lets the system choose a free port, which url() reads back.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Lookup order: an exact path in files first, then any other .png path gets the shared
			// PNG, else a 404 with body "missing". For example "/L1.png" returns the PNG and an
			// unregistered "/apps/p1.apk" returns 404.
			byte[] body = files.containsKey(path) ? files.get(path) : path.endsWith(".png") ? png : null;
			int status = body == null ? 404 : 200;
			if (body == null)
				body = "missing".getBytes();
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		web.start();
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + web.getAddress().getPort() + path;
	}

	/** One ad element: defaults for every field the parsers read, overridden by name/value pairs. */
	public static String ad(String type, String id, String... overrides) {
		// Name and value pairs read two at a time below. The image URL /<id>.png resolves to the
		// shared PNG unless files registers that path.
		String[] fields = { "offline_ad_type", type, "adID", id, "image", url("/" + id + ".png"),
				"intentType", "view", "intent", "http://example.com/" + id, "title", "Title " + id,
				"message", "Message " + id, "small_icon", "1", "icon", url("/" + id + "-link.png"),
				"max_display_times", "5", "noti_condition", "online", "defualt_text", "text",
				"toast", "Toast " + id, "package", "", "isSticky", "0", "yes_button", "Yes " + id,
				"no_button", "No " + id, "imageclick", "0", "color1", "#00aa00", "color2", "#aa0000",
				"back_color", "#ffffff" };
		StringBuilder xml = new StringBuilder("<ad>");
		for (int i = 0; i < fields.length; i += 2) {
			String value = fields[i + 1];
			// All overrides are scanned for each field, so a later pair for the same name wins and
			// names not in fields are ignored. For example, ad("list", "L2", "intentType", "call")
			// changes only intentType.
			for (int j = 0; j < overrides.length; j += 2)
				if (overrides[j].equals(fields[i]))
					value = overrides[j + 1];
			// Values are appended without escaping, so they must not contain XML markup.
			xml.append('<').append(fields[i]).append('>').append(value).append("</").append(fields[i]).append('>');
		}
		return xml.append("</ad>").toString();
	}

	/** The sample ad XML of stubs/, its image URLs on the local file server. */
	public static String sample() throws IOException {
		// Rewrites the sample's fixed host and port to the server's real address, so the sample's
		// images are fetched locally.
		return new String(Files.readAllBytes(new File("stubs/ads.xml").toPath()), "UTF-8")
				.replace("http://127.0.0.1:8000", url(""));
	}

	public static String xml(String... ads) {
		// Each document gets the same infos element with a provider link and title ahead of the
		// ads.
		return "<ads><infos ProviderLink=\"http://provider.example/\" ProviderTitle=\"Provider\"/>"
				+ String.join("", ads) + "</ads>";
	}

	public static void idleMain() {
		// Runs the main-looper tasks due at the current time; tasks delayed further stay queued
		// until the clock is advanced.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Adds this view's text before its children's, depth first, so the order follows the tree.
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		return find(view, type, null);
	}

	/** The first view of the type (and with the tag, when one is given), depth first. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, Class<T> type, Object tag) {
		// A null tag matches any view of the type; otherwise tag.equals(getTag()) is used, so an
		// Integer 0 matches a view tagged with Integer 0.
		if (type.isInstance(view) && (tag == null || tag.equals(view.getTag())))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, tag);
				if (found != null)
					return found;
			}
		return null;
	}
	/** The first button showing the text. */
	public static View button(View view, String text) {
		// Only Button instances with exactly equal text match, and the first one in depth-first
		// order is returned.
		if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
