/*
 * Sends one GET or POST request with the Apache HttpClient and returns the response body as text.
 * It returns null when the request throws, the status is 300 or higher, or there is no body. send
 * builds the request and executeRequest runs it on a fresh client. executeRequest stores
 * statusCode, reasonPhrase and responseBody on the instance, so callers read those fields after
 * send returns. The header list passed in gets a form Content-Type entry appended, so a list
 * reused across calls keeps growing.
 */
package com.pelrovan.ads.offline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HttpClientHelper {
	/**
	 * Updated only when a response arrives. If the request throws first, it keeps its earlier
	 * value, which is 0 on a new instance.
	 */
	public int statusCode = 0;
	public String reasonPhrase;
	public String responseBody;

	public enum HttpMethod {
		GET, POST
	}

	public String send(HttpMethod method, String url, List<NameValuePair> headers, List<NameValuePair> params)
			throws UnsupportedEncodingException {
		switch (method) {
		case GET:
			// The length check treats a lone "?" as empty, so params a=1 and b="x y" give
			// "?a=1&b=x+y". Only values are encoded (URLEncoder turns a space into "+"), not
			// names. An empty but non-null list leaves a bare "?".
			String combinedParams = "";
			if (params != null) {
				combinedParams += "?";
				for (NameValuePair p : params) {
					String paramString = p.getName() + "="
							+ URLEncoder.encode(p.getValue(), "UTF-8");
					if (combinedParams.length() > 1) {
						combinedParams += "&" + paramString;
					} else {
						combinedParams += paramString;
					}
				}
			}
			
			HttpGet request = new HttpGet(url + combinedParams);
			if (headers != null) {
			    for (NameValuePair h : withFormContentType(headers)) {
	                request.addHeader(h.getName(), h.getValue());
			    }
			}

			return executeRequest(request, url);

		case POST:
			HttpPost postRequest = new HttpPost(url);
			if (headers != null) {
				for (NameValuePair h : withFormContentType(headers)) {
					postRequest.addHeader(h.getName(), h.getValue());
				}
			}

			if (params != null) {
			    // The form entity encodes the names and values as UTF-8 in the body, which matches
			    // the Content-Type header added above.
			    postRequest.setEntity(new UrlEncodedFormEntity(params,
					HTTP.UTF_8));

			}

			return executeRequest(postRequest, url);

		}
		return null;
	}

	private List<NameValuePair> withFormContentType(List<NameValuePair> headers) {
		headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		return headers;
	}

	private String executeRequest(HttpUriRequest request, String url) {
		HttpResponse httpResponse;
		// A new client is made for each request and shut down in finally, so its connections are
		// released whether the call returns or throws.
		HttpClient client = new DefaultHttpClient();
		// Any exception, including a network failure or a failed read, is caught silently and the
		// method returns null. statusCode then tells whether a response arrived.
		try {
			httpResponse = client.execute(request);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
			HttpEntity entity = httpResponse.getEntity();
			// an error status answers an error page, not the requested content
			if (entity != null && statusCode < 300) {
				InputStream instream = entity.getContent();
				responseBody = readStream(instream);
				instream.close();
				return responseBody;
			}
		} catch (Exception e) {
		} finally {
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * readLine strips line endings and each line is re-joined with '\n', so CR LF becomes LF and
	 * any non-empty result ends in a newline. The bytes are decoded with the platform default
	 * charset.
	 */
	private static String readStream(InputStream is) {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line + '\n');
			}
			is.close();
		} catch (IOException e) {
			// a body cut short is no answer
			return null;
		}

		return sb.toString();
	}
}
