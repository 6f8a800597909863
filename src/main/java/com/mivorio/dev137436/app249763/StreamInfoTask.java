package com.mivorio.dev137436.app249763;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live stream from its SHOUTcast server: the 7.html page on the stream's
 * host and port, whose body is one line "current listeners,status,peak listeners,max listeners,
 * unique listeners,bitrate,song title". Execute it with the stream's url.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {

    /**
     * Hears the result on the main thread. When no status could be read, onError comes first with
     * the stream's url and the reason, then onTrackInfo with null.
     */
    interface DownloadListener2 {
        void onTrackInfo(TrackInfo2 info);

        void onError(String url, int code);
    }

    /** The page has no body line: it is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be fetched, for example the server is down. */
    static final int ERROR_FETCH_FAILED = -2;
    /** The body line lacks fields or a count is not a number. */
    static final int ERROR_BAD_STATUS_LINE = -3;

    private final DownloadListener2 listener;
    private String url;
    private int error;

    StreamInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A SHOUTcast server sends the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_FETCH_FAILED;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_FETCH_FAILED;
            return null;
        }

        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            error = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        TrackInfo2 info = parse(page.substring(start + "<body>".length(), end));
        if (info == null) {
            error = ERROR_BAD_STATUS_LINE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onTrackInfo(info);
    }

    /**
     * The title is the last field and may hold commas itself. Null when the line has fewer fields
     * or a count is not a number.
     */
    private static TrackInfo2 parse(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
