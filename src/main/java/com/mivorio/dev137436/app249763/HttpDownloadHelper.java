package com.mivorio.dev137436.app249763;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader: opens the connection, checks its content type and copies the
 * body into a file while reporting progress.
 */
public final class HttpDownloadHelper {
    private HttpDownloadHelper() {
    }

    /**
     * Told the total size, then asked after every chunk of getChunkSize() bytes and once at the end
     * whether to stop; true stops the download.
     */
    public interface DownloadListener2 {
        int getChunkSize();

        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Connects to fileUrl, sending acceptHeader and userAgent when they are given. Timeouts are in
     * milliseconds.
     */
    public static HttpURLConnection openConnection(String fileUrl, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        return connection;
    }

    /**
     * True when the reply's content type, without parameters, is one of the given types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return mimeTypes.contains(contentType.trim().toLowerCase());
    }

    /**
     * Copies the body into file; an unknown length is passed on as 0. The body goes into a ".part"
     * file first that becomes file only when complete, so file exists only as a whole download; a
     * download stopped by the listener or broken off leaves nothing behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener2 listener)
            throws IOException {
        listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[16384];
            long bytesRead = 0;
            long nextReport = listener.getChunkSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytesRead += count;
                if (bytesRead >= nextReport) {
                    nextReport = bytesRead + listener.getChunkSize();
                    if (listener.onProgress(bytesRead)) {
                        return;
                    }
                }
            }
            if (listener.onProgress(bytesRead)) {
                return;
            }
            out.close();
            out = null;
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile);
            }
            complete = true;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
            if (!complete) {
                //noinspection ResultOfMethodCallIgnored
                partFile.delete();
            }
        }
    }
}
