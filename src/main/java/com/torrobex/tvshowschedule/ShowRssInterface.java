/*
 * Signs in to a configured show-feed server with stored credentials and adds or removes one show
 * there. It runs as a Runnable. run chains logIn, searchShow, manageShow and logOut in that order.
 * The calls share a session only through the process-wide WebView CookieManager. Each request
 * sends the cookies stored for its URL, and the non-logout requests store the Set-Cookie headers
 * they get back (search and manage only on HTTP 200). Settings, credentials and the on/off flag
 * come from the shared preferences read once in the constructor. Every network or parse failure is
 * caught, so callers learn of it only through return values.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShowRssInterface implements Runnable {

    /**
     * Gate read from preferences; when false, run makes no requests at all.
     */
    private Boolean isActive;
    private String showName;
    private String username;
    private String password;
    /**
     * Sent verbatim, without URL encoding, as the func query parameter in manageShow.
     */
    private String operation;
    /**
     * Base URL; every request appends its own query string, such as ?cs=login, straight onto it.
     */
    private String server;

    public ShowRssInterface(Context context, String operation, String showName) {
        SharedPreferences sp = context.getSharedPreferences("TVShowSchedule", Context.MODE_PRIVATE);
        this.operation = operation;
        // Drops each parenthesised group plus one following space, then trims. "My Show (2010)"
        // becomes "My Show", and "A (US) Show" becomes "A Show". A null showName throws here.
        this.showName = showName.replaceAll("\\(.*?\\) ?", "").trim();
        // Missing preferences fall back to off, empty credentials and the default server.
        isActive = sp.getBoolean("showRSSActive", false);
        username = sp.getString("showRSSUser", "");
        password = sp.getString("showRSSPass", "");
        server = sp.getString("showRSSServer", "https://showrss.info/");
    }

    /**
     * Posts the credentials, then loads the shows page with the resulting cookies, and reports
     * success only if that page contains the text Logout. Any exception, or a non-200 answer to
     * the second request, leaves response empty and so yields false.
     */
    public boolean logIn() {
        HttpURLConnection showRssConnection;
        URL url;
        String response = "";
        try {
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("username", username);
            postDataParams.put("password", password);
            url = new URL(server + "?cs=login");
            showRssConnection = (HttpURLConnection) url.openConnection();
            // With redirects off, the login reply's own Set-Cookie headers stay readable below,
            // instead of those of a followed page.
            showRssConnection.setInstanceFollowRedirects(false);
            showRssConnection.setReadTimeout(15000 /* milliseconds */);
            showRssConnection.setConnectTimeout(15000 /* milliseconds */);
            showRssConnection.setRequestMethod("POST");
            showRssConnection.setDoInput(true);
            showRssConnection.setDoOutput(true);
            // Singleton cookie store shared with the other methods; it is what carries the session
            // from one request to the next.
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(showRssConnection.getURL().toString());
            if (cookies != null)
                showRssConnection.setRequestProperty("Cookie", cookies);
            // The body must be written and closed before getResponseCode, which is what sends the
            // request.
            OutputStream os = showRssConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();
            // Login success is judged from the shows page below, not from this status.
            int responseCode = showRssConnection.getResponseCode();
            Map<String, List<String>> headerFieldsLogin = showRssConnection.getHeaderFields();
            List<String> cookiesHeader = headerFieldsLogin.get("Set-Cookie");
            if (cookiesHeader != null) {
                // Each cookie is stored under the request URL so later calls to the same server
                // send it back.
                for (String cooky : cookiesHeader) {
                    cm.setCookie(showRssConnection.getURL().toString(), cooky);
                }
            }
            showRssConnection.disconnect();

            url = new URL(server + "?cs=shows");
            showRssConnection = (HttpURLConnection) url.openConnection();
            showRssConnection.setInstanceFollowRedirects(false);
            showRssConnection.setReadTimeout(15000 /* milliseconds */);
            showRssConnection.setConnectTimeout(15000 /* milliseconds */);
            showRssConnection.setRequestMethod("GET");
            showRssConnection.setDoInput(true);
            // add header fields
            cookies = cm.getCookie(showRssConnection.getURL().toString());
            if (cookies != null)
                showRssConnection.setRequestProperty("Cookie", cookies);
            responseCode = showRssConnection.getResponseCode();
            // A non-200 status throws, and the catch turns that into a false result.
            if (responseCode != 200) {
                throw new Exception("" + responseCode);
            }
            headerFieldsLogin = showRssConnection.getHeaderFields();
            cookiesHeader = headerFieldsLogin.get("Set-Cookie");
            if (cookiesHeader != null) {
                for (String cooky : cookiesHeader) {
                    cm.setCookie(showRssConnection.getURL().toString(), cooky);
                }
            }

            // The body is read with the platform default charset, line by line, with the newlines
            // added back.
            BufferedReader in = new BufferedReader(new InputStreamReader(showRssConnection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
                response += line + "\n";
            in.close();
            showRssConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response.contains("Logout");
    }

    /**
     * Builds a form-encoded body: each key and value is UTF-8 URL-encoded and the pairs are joined
     * by &. For username "a b" and password "x&y" it gives username=a+b&password=x%26y, in
     * whatever order the HashMap iterates. An empty map gives an empty string, and a null value
     * throws.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The flag keeps the separator off the first pair only.
            if (first == true)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Posts the show name to the search endpoint and returns the id from the JSON reply. It
     * returns -1 when the HTTP status isn't 200, when the reply's status field is 404, or when
     * anything throws. For example {"status":200,"show":42} gives 42.
     */
    private int searchShow(String showName) {

        HttpURLConnection showRssConnection;
        URL url;
        int id = -1;

        try {
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("show", showName);
            url = new URL(server + "?cs=api&m=search");
            showRssConnection = (HttpURLConnection) url.openConnection();
            showRssConnection.setInstanceFollowRedirects(false);
            showRssConnection.setReadTimeout(15000 /* milliseconds */);
            showRssConnection.setConnectTimeout(15000 /* milliseconds */);
            showRssConnection.setRequestMethod("POST");
            showRssConnection.setDoInput(true);
            showRssConnection.setDoOutput(true);
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(showRssConnection.getURL().toString());
            if (cookies != null)
                showRssConnection.setRequestProperty("Cookie", cookies);
            OutputStream os = showRssConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();
            int responseCode = showRssConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                Map<String, List<String>> headerFields = showRssConnection.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String cooky : cookiesHeader) {
                        cm.setCookie(showRssConnection.getURL().toString(), cooky);
                    }
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(showRssConnection.getInputStream()));
                String line;
                String response = "";
                while ((line = in.readLine()) != null)
                    response += line + "\n";
                in.close();
                showRssConnection.disconnect();

                // getInt throws when a key is missing or not numeric, and the catch then keeps -1.
                JSONObject JsonResponse = new JSONObject(response);
                if (JsonResponse.getInt("status") != 404)
                    id = JsonResponse.getInt("show");

            }
        } catch (Exception ignored) {

        }
        return id;
    }

    /**
     * Calls the shows endpoint with the stored operation and the given id. True means only that
     * the server answered HTTP 200; the body is not examined.
     */
    private boolean manageShow(int showID) {
        HttpURLConnection showRssConnection;
        URL url;

        try {
            // operation and showID go into the query unencoded.
            url = new URL(server + "?cs=ajax&m=shows&func=" + operation + "&show=" + showID);
            showRssConnection = (HttpURLConnection) url.openConnection();
            showRssConnection.setInstanceFollowRedirects(false);
            showRssConnection.setReadTimeout(15000 /* milliseconds */);
            showRssConnection.setConnectTimeout(15000 /* milliseconds */);
            showRssConnection.setRequestMethod("GET");
            showRssConnection.setDoInput(true);
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(showRssConnection.getURL().toString());
            if (cookies != null)
                showRssConnection.setRequestProperty("Cookie", cookies);
            int responseCode = showRssConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Map<String, List<String>> headerFields = showRssConnection.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String cooky : cookiesHeader) {
                        cm.setCookie(showRssConnection.getURL().toString(), cooky);
                    }
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(showRssConnection.getInputStream()));
                String line;
                String response = null;
                while ((line = in.readLine()) != null)
                    response += line + "\n";
                in.close();
                showRssConnection.disconnect();

                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Ends the session on the server. On HTTP 200 it also hands CookieManager an empty cookie
     * string for the server URL. It returns false on any other status or on an exception.
     */
    private boolean logOut() {
        HttpURLConnection showRssConnection;
        URL url;
        try {
            url = new URL(server + "?cs=login&logout=1");
            showRssConnection = (HttpURLConnection) url.openConnection();
            showRssConnection.setInstanceFollowRedirects(false);
            showRssConnection.setReadTimeout(15000 /* milliseconds */);
            showRssConnection.setConnectTimeout(15000 /* milliseconds */);
            showRssConnection.setRequestMethod("GET");
            showRssConnection.setDoInput(true);
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(showRssConnection.getURL().toString());
            if (cookies != null)
                showRssConnection.setRequestProperty("Cookie", cookies);
            int responseCode = showRssConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                showRssConnection.disconnect();
                cm.setCookie(showRssConnection.getURL().toString(), "");
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }


    /**
     * Makes blocking network calls, so this must run on a worker thread. The steps must stay in
     * this order: login sets the cookies that search and manage send, and logout comes last.
     */
    @Override
    public void run() {
        if (isActive) {
            logIn();
            manageShow(searchShow(showName));
            logOut();
        }
    }

}
