/*
 * Asks the webservice for a region code by POSTing the package name, and falls back to the code
 * kept in AdCodeStore. sendRequest builds a GET or POST from the name-value lists. executeHttp
 * runs it on a new client, records the status code and reason phrase in public fields, and reads
 * the body with readStream. A null from any of these means there is no usable answer.
 * fetchRegionCode then slices the accepted text, stores one part of it and returns another.
 */
package com.pelrovan.ads.offline;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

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

public class ServiceClient {
    public int statusCode = 0;

    public String statusMessage;

    public String responseBody;

    public enum RequestMethod {
        GET, POST
    }

    Context context;

    public ServiceClient(Context ctx) {
        context = ctx;
    }

    public String fetchRegionCode(String packageName) {

        String urlApi = "";

        // Only a starting value; the request or the stored code replaces it on every path.
        String regionCode = "0";
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new BasicNameValuePair("Accept", "application/json"));
        params.add(new BasicNameValuePair(
                "packageName",
                packageName));

        AdCodeStore adCodeStore = new AdCodeStore(context);
        try {

            String webserviceSuffix = AdConfig.getWebserviceSuffix(context);
            urlApi = "https://webservice" + webserviceSuffix + ".pelrovan.com/ads.svc/gbm/";

            regionCode = sendRequest(ServiceClient.RequestMethod.POST, urlApi, headers, params);
        } catch (Exception ex) {
            regionCode = adCodeStore.getAdCode();
            ex.printStackTrace();
        }

        if (regionCode == null) {
            regionCode = adCodeStore.getAdCode();
        }

        // Only 4 or 7 character responses are usable; otherwise fall back to the stored code
        if (regionCode.length() == 4 || regionCode.length() == 7) {
        }
        else {
            regionCode = adCodeStore.getAdCode();
        }


        // readStream ends every line with a newline, so a one-line body "abc" arrives as "abc\n",
        // with length 4. Both the stored code and the result are then "b".
        if (regionCode.length() == 4) {

            adCodeStore.setAdCode(regionCode.subSequence(1, 2).toString());
            regionCode = regionCode.subSequence(1, 2).toString();
        }
        else if (regionCode.length() == 7) {

            // For seven characters, such as "abcdef\n", the stored code is "bcde" (indexes 1 to
            // 4), but the returned code is "cde" (indexes 2 to 4).
            adCodeStore.setAdCode(regionCode.subSequence(1, 5).toString());
            regionCode = regionCode.subSequence(2, 5).toString();
        }
        else {
            // Any other length, including a stored code of neither length, returns the fixed
            // string "010".
            regionCode = "010";
        }

        return regionCode;
    }

    /**
     * Returns the response body or null. For a method other than GET or POST it returns null and
     * sends nothing.
     */
    private String sendRequest(RequestMethod method, String url, ArrayList<NameValuePair> headers,
                               ArrayList<NameValuePair> params) throws UnsupportedEncodingException {
        String fullUrl = url;
        switch (method) {
            case GET: {
                String combinedParams = "";
                if (params != null) {
                    combinedParams += "?";
                    for (NameValuePair p : params) {
                        String key = p.getName();
                        String value = URLEncoder.encode(p.getValue(), "UTF-8");
                        // The leading "?" has length 1, so a longer string means a pair is already
                        // present and needs "&"; for example, a=1 and b="x y" give "?a=1&b=x+y".
                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + key + "=" + value;
                        } else {
                            combinedParams += key + "=" + value;
                        }
                    }
                }
                // With null params the URL is sent unchanged, without a "?".
                fullUrl += combinedParams;

                HttpGet request = new HttpGet(fullUrl);

                if (headers != null) {

                    // The header is added to the caller's own list, so the list passed in keeps it
                    // after the call.
                    headers = withContentTypeHeader(headers);
                    for (NameValuePair h : headers) {
                        request.addHeader(h.getName(), h.getValue());
                    }
                }
                return executeHttp(request, url);
            }
            case POST: {

                HttpPost request = new HttpPost(fullUrl);

                if (headers != null) {

                    headers = withContentTypeHeader(headers);
                    for (NameValuePair h : headers) {
                        request.addHeader(h.getName(), h.getValue());
                    }
                }

                if (params != null) {
                    // Form-encodes the params into the body as UTF-8, which matches the
                    // Content-Type added above.
                    request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }
                return executeHttp(request, url);
            }
            default:
                return null;
        }
    }

    private ArrayList<NameValuePair> withContentTypeHeader(ArrayList<NameValuePair> headers) {
        headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
        return headers;
    }

    /**
     * Returns the body text, or null when there is no entity, the request throws or reading fails.
     * statusCode and statusMessage are set only once a response arrives, so they keep their
     * earlier values if the request throws.
     */
    private String executeHttp(HttpUriRequest request, String url) {

        HttpClient client = new DefaultHttpClient();
        HttpResponse httpResponse;
        try {
            httpResponse = client.execute(request);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            statusMessage = httpResponse.getStatusLine().getReasonPhrase();
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                responseBody = readStream(instream);
                instream.close();
                return responseBody;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path, including the return above, and shuts down this request's
            // one-off client.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    private static String readStream(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String rLine = "";
        StringBuilder answer = new StringBuilder();
        try {
            while ((rLine = reader.readLine()) != null) {
                // A newline follows every line, the last one included, and fetchRegionCode's
                // length checks count it.
                answer.append(rLine + "\n");
            }
            is.close();
        } catch (IOException ex) {
            // a body cut short is no answer, so the stored code is used
            return null;
        }
        return answer.toString();
    }
}
