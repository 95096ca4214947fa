/*
 * Streams an HTTP GET response into a file in chunks. download opens the connection, checks the
 * status code and content type, and passes the expected length to setTotalBytes. It then copies
 * with a buffer sized by getBufferSize and calls onProgress with the running byte count after
 * every chunk. A true answer ends the copy and deletes the partial file. The finally block
 * disconnects the connection even when an exception escapes.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies what an HTTP GET returns into a file, reporting progress to a listener that can stop it.
 */
final class FileTransfer {

    /**
     * Supplied by the caller. download calls setTotalBytes first, then getBufferSize once, then
     * onProgress once per chunk written.
     */
    interface TransferListener {
        /**
         * @return true to stop the transfer
         */
        boolean onProgress(long bytes);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * A reply that is not 2xx, or whose content type is unacceptable, throws IOException. A
     * transfer the listener stops leaves no file behind.
     */
    static void download(String fromUri, File toFile, String acceptMimeType, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptMimeType != null) {
                connection.setRequestProperty("Accept", acceptMimeType);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Drops any parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a
            // response with no Content-Type header is compared as no type.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged.
            listener.setTotalBytes(connection.getContentLength());

            File folder = toFile.getAbsoluteFile().getParentFile();
            if (folder != null) {
                // Creates any missing parent folders; if they cannot be made, opening the
                // FileOutputStream below throws.
                folder.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytes = 0;
                // The stop flag is checked before every read, so once onProgress returns true
                // nothing more is read or written. For example, with a 4-byte buffer and a 10-byte
                // body, onProgress could see 4, 8 and then 10.
                for (int read; !stopped && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    stopped = listener.onProgress(bytes);
                }
            }
            // This runs after try-with-resources has closed the output stream, so the file is no
            // longer open when it is deleted.
            if (stopped) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
