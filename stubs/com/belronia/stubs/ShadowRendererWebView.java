package com.belronia.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WebView renderer (Robolectric's loads nothing; a renderer is not rebuilt here):
 * loadUrl fetches the page for real, with the given headers and following redirects (its bytes
 * counted as any socket's, by ShadowHostTrafficStats); loadDataWithBaseURL takes the given data.
 * Either way it then fetches the page's images, scripts and style sheets, and the clients hear
 * onPageStarted, onProgressChanged up to 100 and onPageFinished on the main looper, or
 * onReceivedError for a failed fetch. Scripts are not run.
 */
@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
	@RealObject
	private WebView view;

	private static final Pattern SUBRESOURCE = Pattern.compile("<(?:img|script|link)\\b[^>]*?\\b(?:src|href)\\s*=\\s*[\"']([^\"'#]+)[\"']", Pattern.CASE_INSENSITIVE);
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile HttpURLConnection fetch;
	private volatile int generation;

	@Override
	@Implementation
	protected void loadUrl(String url) {
		loadUrl(url, Collections.emptyMap());
	}

	@Override
	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		final int load = ++generation;
		new Thread(() -> render(load, url, headers), "WebViewRenderer").start();
	}

	@Override
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		final int load = ++generation;
		final String url = baseUrl != null ? baseUrl : "about:blank";
		onMain(load, () -> client().onPageStarted(view, url, null));
		new Thread(() -> {
			subresources(load, url, data);
			onMain(load, () -> chrome().onProgressChanged(view, 100));
			onMain(load, () -> client().onPageFinished(view, url));
		}, "WebViewRenderer").start();
	}

	@Implementation
	protected void stopLoading() {
		generation++;
		HttpURLConnection connection = fetch;
		if (connection != null) connection.disconnect();
	}

	private void render(int load, String url, Map<String, String> headers) {
		CountDownLatch started = new CountDownLatch(1);
		onMain(load, () -> {
			client().onPageStarted(view, url, null);
			started.countDown();
		});
		try {
			started.await(10, TimeUnit.SECONDS);	// as a renderer does, data comes after the start
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			fetch = connection;
			connection.setInstanceFollowRedirects(true);
			for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
			int status = connection.getResponseCode();
			long length = connection.getContentLengthLong();
			long read = 0;
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				byte[] buffer = new byte[16 * 1024];
				for (int n; in != null && (n = in.read(buffer)) > 0 && load == generation; ) {
					read += n;
					page.write(buffer, 0, n);
					if (length > 0) {
						final int progress = (int) Math.min(99, 10 + 89 * read / length);
						onMain(load, () -> chrome().onProgressChanged(view, progress));
					}
				}
			}
			final String finalUrl = connection.getURL().toString();
			subresources(load, finalUrl, page.toString());
			onMain(load, () -> chrome().onProgressChanged(view, 100));
			onMain(load, () -> client().onPageFinished(view, finalUrl));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			final int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP : WebViewClient.ERROR_CONNECT;
			onMain(load, () -> client().onReceivedError(view, code, String.valueOf(e.getMessage()), url));
		} finally {
			fetch = null;
		}
	}

	/** Fetches the page's images, scripts and style sheets, as a renderer does before it finishes. */
	private void subresources(int load, String base, String html) {
		Matcher tag = SUBRESOURCE.matcher(html);
		while (tag.find() && load == generation) {
			try {
				URL url = new URL(new URL(base), tag.group(1));
				if (!url.getProtocol().startsWith("http")) continue;
				try (InputStream in = url.openStream()) {
					in.readAllBytes();
				}
			} catch (IOException e) {
				// a missing subresource doesn't stop the page
			}
		}
	}

	/** Runs a callback on the main looper unless a newer load or a stop came first. */
	private void onMain(int load, Runnable callback) {
		main.post(() -> {
			if (load == generation) callback.run();
		});
	}

	private WebViewClient client() {
		WebViewClient client = getWebViewClient();
		return client != null ? client : new WebViewClient();
	}

	private WebChromeClient chrome() {
		WebChromeClient chrome = getWebChromeClient();
		return chrome != null ? chrome : new WebChromeClient();
	}
}
