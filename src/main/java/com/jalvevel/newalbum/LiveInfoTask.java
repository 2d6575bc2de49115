package com.jalvevel.newalbum;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, {@code <stream URL>/7.html}, whose body is "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title". Gives a
 * StreamStatus, or StreamStatus.none() when the page can't be read or parsed.
 */
class LiveInfoTask extends InfoTask<String> {

    LiveInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    AudioItem.normalizeUrl(urls[0]) + "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            // The task allows 15 seconds to connect and 15 seconds between reads.
            connection.setReadTimeout(15000);
            // Stream servers answer other user agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // The values sit in the page's body, with the HTML tags around them.
            String[] values = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields gives StreamStatus.none().
            if (values.length == 7) {
                // A field among the first six that isn't a number throws NumberFormatException,
                // which is caught below.
                return new StreamStatus(Integer.parseInt(values[0].trim()),
                        Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                        Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                        Integer.parseInt(values[5].trim()), values[6].trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return StreamStatus.none();
    }
}
