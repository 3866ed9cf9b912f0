/*
 * Turns a stream url into the address of its server's status page, fetches that page and parses
 * its one line of values into a ShoutcastInfo. Any IO or parse failure gives the shared empty info
 * instead of partial values.
 */
package com.obderio.newalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// reads the SHOUTCAST v1 status page (/7.html) of a stream's server
class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // old servers only answer to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // the page is read whole and decoded as UTF-8
            return parse(out.toString("UTF-8"));
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // <body>current,status,peak,max,unique,bitrate,song title</body>
    private static ShoutcastInfo parse(String html) {
        // the lowercased copy only locates the tags case-insensitively; values are cut from the
        // original, so the title keeps its case
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start == -1 || end == -1) {
            return ShoutcastInfo.empty();
        }
        // the song title may itself contain commas
        String[] values = html.substring(start + 6, end).split(",", 7);
        if (values.length < 7) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
        info.songTitle = values[6].trim();
        return info;
    }
}
