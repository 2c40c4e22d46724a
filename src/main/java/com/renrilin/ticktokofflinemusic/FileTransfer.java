package com.renrilin.ticktokofflinemusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a remote file over HTTP to a local file.
 */
final class FileTransfer {

    interface ProgressCallback {
        /**
         * Called after every chunk and at the end with the bytes read so far. True cancels.
         */
        boolean onProgress(long progressBytes);

        /**
         * The server's Content-Length, 0 when unknown.
         */
        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    /**
     * Writes into file + ".part" and renames it to file only when complete, so a cancelled or
     * failed transfer leaves no file behind. An HTTP error or an unacceptable MIME type throws.
     */
    static void transfer(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File part = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String mimeType = connection.getContentType();
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= callback.getChunkSize()) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) return;
                    }
                }
                if (callback.onProgress(bytes)) return;
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
