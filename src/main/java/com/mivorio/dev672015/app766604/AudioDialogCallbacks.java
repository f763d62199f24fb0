/*
 * Asks a live stream's server for its status page and turns it into a PlaybackItem on a background
 * thread. The stream address's protocol, host and port are kept, the HTML tags are stripped, and
 * seven comma-separated fields are parsed. Any network, format or number failure ends in
 * PlaybackItem.empty(), so the InfoLoadTask callback always gets an item.
 */
package com.mivorio.dev672015.app766604;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status line from its server's /7.html: current listeners, status, peak,
 * max, unique listeners, bitrate and song title, comma-separated.
 */
public class AudioDialogCallbacks extends InfoLoadTask<String> {

    /** Outcome of resolving an item: the stream's item, or an error with the server's answer. */
    public interface Callback {
        void onResolved(PlaybackItem item);

        void onError(String rawHtml, int code);
    }

    public AudioDialogCallbacks(InfoLoadTask.Callback callback) {
        super(callback);
    }

    @Override
    protected PlaybackItem doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            // Only the path changes: a stream at /live on port 8000 is asked at /7.html on the
            // same host and port, and a port of -1 keeps the protocol's default.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // The server sends the stream itself, not the status page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine drops line breaks and none are added back, so the fields are expected
                // on one line; a break inside them would join two fields.
                for (String line; (line = in.readLine()) != null; ) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
            // A page like <html><body>5,1,9,...</body></html> is reduced to 5,1,9,... before
            // parsing.
            return parse(page.toString().replaceAll("<[^>]*>", "").trim());
        } catch (IOException | RuntimeException e) {
            return PlaybackItem.empty();
        }
    }

    private static PlaybackItem parse(String line) {
        // The limit of 7 keeps commas inside the title: 3,1,10,50,7,128,A, B gives the title "A,
        // B". Numeric fields are trimmed first, and a non-number throws NumberFormatException,
        // which doInBackground catches.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return PlaybackItem.empty();
        }
        PlaybackItem item = new PlaybackItem();
        item.currentListeners = Integer.parseInt(fields[0].trim());
        item.status = Integer.parseInt(fields[1].trim());
        item.peakListeners = Integer.parseInt(fields[2].trim());
        item.maxListeners = Integer.parseInt(fields[3].trim());
        item.uniqueListeners = Integer.parseInt(fields[4].trim());
        item.bitrate = Integer.parseInt(fields[5].trim());
        item.streamTitle = fields[6];
        return item;
    }
}
