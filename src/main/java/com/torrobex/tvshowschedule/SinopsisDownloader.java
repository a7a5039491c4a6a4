/*
 * Fetches the synopsis of one episode from a configured web page, optionally translates it through
 * a configured translation API, and then notifies the callback. run builds the page URL from the
 * show name and the season-episode code, follows 301 and 302 redirects by hand, and takes the text
 * of the first summary paragraph. The result is left in the package-visible sinopsis field, which
 * stays empty on failure. The callback also fires after any exception inside the fetch.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class SinopsisDownloader implements Runnable, Callback {
    /**
     * Result text; it stays empty unless a page or the 404 fallback filled it.
     */
    String sinopsis = "";
    private String showName;
    private String date;
    private String episode;
    private Callback callback;
    private boolean translationActive;
    private String languageSelected;
    private SharedPreferences settings;

    public SinopsisDownloader(Context context, String show, String date, String episode, Callback callback, boolean translationActive, String languageSelected, String location) {
        this.showName = show;
        this.date = date;
        this.episode = episode;
        this.callback = callback;
        this.translationActive = translationActive;
        this.languageSelected = languageSelected;
        settings = context.getSharedPreferences("TVShowSchedule", Context.MODE_PRIVATE);
    }

    @Override
    public void run() {
        Scanner dateScanner = new Scanner(this.date);
        dateScanner.useDelimiter("/");
        dateScanner.nextInt();
        dateScanner.next();
        dateScanner.next();
        dateScanner.close();
        // episode must look like season-episode, as in "3-07": season becomes 3 and episode stays
        // "07". A non-numeric season or a missing second part throws before the try, so the
        // callback is not reached.
        Scanner episodeNumber = new Scanner(this.episode);
        episodeNumber.useDelimiter("-");
        int season = episodeNumber.nextInt();
        String episode = episodeNumber.next();
        episodeNumber.close();

        try {
            // The character class removes every parenthesis, brace and digit from the name before
            // spaces become dashes. "My Show (2010)" gives "My-Show", so with season 3 the path
            // ends cat/My-Show/Season-3/Episode-07.
            String URL = settings.getString("sinopsisServer", "https://www.pogdesign.co.uk/") + "cat/" + this.showName.replaceAll("[\\(\\d{4}\\)]", "").trim().replace(" ", "-") + "/Season-" + season + "/Episode-" + episode;
            HttpURLConnection sinopsisConnection;
            int status;

            // redirect loop
            while (true) {
                boolean redirect;
                URL url = new URL(URL);
                sinopsisConnection = (HttpURLConnection) url.openConnection();
                sinopsisConnection.setConnectTimeout(15000);
                sinopsisConnection.setReadTimeout(15000);
                // Redirects are followed by hand below, so each hop's Location can be URL-decoded
                // first.
                sinopsisConnection.setInstanceFollowRedirects(false);
                sinopsisConnection.setRequestProperty("User-Agent", "Mozilla/5.0...");

                status = sinopsisConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM)
                    redirect = true;
                else
                    redirect = false;

                if (redirect) {
                    String newLocation = sinopsisConnection.getHeaderField("Location"); // get redirect URL from "location" header field

                    newLocation = URLDecoder.decode(newLocation, "UTF-8");

                    // A relative Location is resolved against the URL just requested.
                    URL base = new URL(url, newLocation); // resolve against the current URL
                    URL = base.toExternalForm();
                } else if (status == 404) {
                    break;
                } else {
                    BufferedReader reader;
                    // For error statuses other than 404, getInputStream throws. The outer catch
                    // then answers with no text.
                    reader = new BufferedReader(new InputStreamReader(sinopsisConnection.getInputStream()));
                    String linea = "";
                    while ((linea = reader.readLine()) != null) {
                        // Only the first line holding the summary paragraph is used. The text runs
                        // from the first '>' on that line to the first </p>. If the paragraph is
                        // split across lines, substring throws and the outer catch leaves sinopsis
                        // empty.
                        if (linea.contains("<p class=\"sumtext\">")) {
                            sinopsis = linea.substring(linea.indexOf(">") + 1, linea.indexOf("</p>"));
                            break;
                        }
                    }
                    reader.close();
                    break;
                }
            }

            if (status == 404) {
                this.sinopsis = "The sinopsis is not yet available";
            }
            // Translation also runs on the 404 fallback text and on an empty result.
            if (translationActive) {
                String lang = null;
                // Setting values 0 to 3 pick Spanish, French, German or Italian. Any other number
                // skips translation, and a non-numeric value throws into the outer catch.
                switch (Integer.parseInt(languageSelected)) {
                    case 0:
                        lang = "es";
                        break;
                    case 1:
                        lang = "fr";
                        break;
                    case 2:
                        lang = "de";
                        break;
                    case 3:
                        lang = "it";
                        break;
                }
                // Any failure in here keeps the untranslated text.
                try {
                    if (lang != null) {
                        // encode text to parameter
                        String text = URLEncoder.encode(sinopsis, "utf-8");
                        String urlApi = settings.getString("translationServer", "https://api.mymemory.translated.net/") + "get?q=" + text + "&langpair=en|" + lang + "&de=someone@mail.example";
                        // Only the first line of the reply is parsed as JSON. responseData is read
                        // as a string and parsed again to reach translatedText.
                        BufferedReader responseStream = new BufferedReader(new InputStreamReader(new URL(urlApi).openStream()));
                        JSONObject json = new JSONObject(responseStream.readLine());
                        json = new JSONObject(json.getString("responseData"));
                        sinopsis = URLDecoder.decode(json.getString("translatedText"), "UTF-8");
                        responseStream.close();

                    }
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            // A failed fetch still answers below, with no text, so the caller stops waiting.
        }
        callback.returnServiceResponse();
    }

    /**
     * Required by Callback; this class receives nothing through it.
     */
    @Override
    public void returnServiceResponse() {
    }
}
