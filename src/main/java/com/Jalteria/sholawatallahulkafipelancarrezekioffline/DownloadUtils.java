/*
 * HTTP helpers: open a connection, check its content type and stream the body to a file. A caller
 * opens with openConnection, which already fails on status 400 and up, and may then test the type.
 * It then calls saveToFile, which takes over the connection and always disconnects it. Progress
 * reports, stopping and the buffer size are all left to the ProgressListener.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
final class DownloadUtils {

    interface ProgressListener {
        /** Told the bytes saved so far after each chunk; returning true stops the download. */
        boolean onProgress(long progressBytes);

        /** Told the response's content length (-1 when unknown) before the first chunk. */
        void setTotalBytes(long totalBytes);

        /**
         * Size of the read buffer in bytes. It must be positive: with a zero-length buffer read
         * returns 0 each time and never reaches -1.
         */
        int getBufferSize();
    }

    private DownloadUtils() {
    }

    /**
     * Connects to the URL; a null acceptHeader or userAgent leaves that header unset. An HTTP
     * error status ends in an IOException.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);

        // getResponseCode sends the request. Statuses below 400 pass, including any 3xx that is
        // not followed on its own.
        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            // The caller never receives this connection, so it is freed before throwing.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * Whether the response's content type, parameters such as charset aside, is one of types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        // With no Content-Type header nothing is reported as matching.
        if (contentType == null)
            return false;
        // Example: "audio/mpeg; charset=UTF-8" becomes "audio/mpeg", which matches a listed
        // "AUDIO/MPEG" because case is ignored.
        String mimeType = contentType.split(";", 2)[0].trim();
        for (String type : types) {
            if (mimeType.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Streams the response body into file. When the listener stops the download, or reading
     * fails, the partly written file is deleted.
     */
    static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the length is unknown, and also when it is too large for
        // an int.
        listener.setTotalBytes(connection.getContentLength());
        byte[] buffer = new byte[listener.getBufferSize()];
        long progressBytes = 0;
        boolean complete = false;
        // Bytes go straight into the target file; FileOutputStream truncates any file already
        // there.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progressBytes += count;
                // Returning here leaves complete false, so finally deletes the partial file though
                // nothing was thrown.
                if (listener.onProgress(progressBytes))
                    return;
            }
            complete = true;
        } finally {
            // Runs on every path, after try-with-resources has closed both streams.
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
