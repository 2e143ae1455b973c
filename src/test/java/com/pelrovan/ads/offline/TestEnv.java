package com.pelrovan.ads.offline;

import adservice.AdServiceStub;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the ad service stand-in, a local file server for pages, images and APKs,
 * the process-wide ad state reset, and AsyncTasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestEnv {

	/** Paths served by the local file server; other paths ending in .png get PNG, the rest 404. */
	public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public static byte[] png;
	static HttpServer web;

	protected Application app;

	@Before
	public void setUpEnv() throws IOException {
		AdServiceStub.start();
		AdServiceStub.reset();
		startWeb();
		files.clear();
		OfflineDownloader.downloaded = false;
		OfflineReporter.pendingSend = true;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
	}

	static synchronized void startWeb() throws IOException {
		if (web != null)
			return;
		png = Files.readAllBytes(new File("src/main/res/drawable/noti_icons_1.png").toPath());
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = files.containsKey(path) ? files.get(path) : path.endsWith(".png") ? png : null;
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		web.start();
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + web.getAddress().getPort() + path;
	}

	/** One ad element: defaults for every field the parsers read, overridden by name/value pairs. */
	public static String ad(String type, String id, String... overrides) {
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
			for (int j = 0; j < overrides.length; j += 2)
				if (overrides[j].equals(fields[i]))
					value = overrides[j + 1];
			xml.append('<').append(fields[i]).append('>').append(value).append("</").append(fields[i]).append('>');
		}
		return xml.append("</ad>").toString();
	}

	public static String xml(String... ads) {
		return "<ads><infos ProviderLink=\"http://provider.example/\" ProviderTitle=\"Provider\"/>"
				+ String.join("", ads) + "</ads>";
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
