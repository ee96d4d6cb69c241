/*
 * Sends a multipart/form-data POST. The constructor opens the connection and its body stream. Each
 * addFilePart writes a part header through the text writer and then the raw file bytes straight to
 * the stream. finish writes the closing boundary, checks the status and closes the connection.
 * Calls must follow that order, and no part can be added after finish.
 */
package abbi.io.abbisdk;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Uploads files as a multipart/form-data POST over HttpURLConnection. The request is opened in the
 * constructor, parts are written as they are added, and finish() ends the body and reads the
 * answer.
 */
public class MultipartUploader {
    /**
     * Multipart part headers and boundaries are separated by CRLF.
     */
    private static final String LINE_FEED = "\r\n";

    @NonNull
    private final String boundary;
    @NonNull
    private final HttpURLConnection connection;
    @NonNull
    private final OutputStream outputStream;
    @NonNull
    private final PrintWriter writer;

    /**
     * Opens the request to url. When both user and password are given they are sent as basic
     * authorization.
     */
    public MultipartUploader(@NonNull String url, @NonNull String charset, @Nullable String user, @Nullable String password) throws IOException {
        // The boundary changes with the time in milliseconds, so two uploaders made in the same
        // millisecond use the same one.
        this.boundary = "===" + System.currentTimeMillis() + "===";

        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        if (user != null && password != null) {
            // NO_WRAP keeps the encoded credentials on one line, as a header value needs.
            String credentials = Base64.encodeToString((user + ":" + password).getBytes(charset), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + credentials);
        }

        // Getting the output stream opens the connection, so every request property must be set
        // before this line.
        outputStream = connection.getOutputStream();
        // Auto-flush acts only on println and similar calls, not on append. That is why the writes
        // below call flush explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Adds the content of file as the form field fieldName, sent under the name fileName.
     */
    public void addFilePart(@NonNull String fieldName, @NonNull File file, @NonNull String fileName) throws IOException {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        // Falls back to application/octet-stream when no type can be guessed from the file name,
        // for example a name with no extension.
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName) != null
                ? URLConnection.guessContentTypeFromName(fileName) : "application/octet-stream").append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The text headers must be flushed before the raw bytes go to outputStream directly.
        // Otherwise buffered text would land after the file data.
        writer.flush();

        InputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            // The file stream is closed even when a read or write fails.
            inputStream.close();
        }

        // The CRLF after the data ends the part before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body and reads the answer. Throws an IOException whose message is the status code
     * when the server does not answer 200 OK.
     */
    public void finish() throws IOException {
        // The final boundary has "--" after it, which ends the body.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the request body stream, so nothing more can be written.
        writer.close();

        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // The message holds only the status code. For example, a 500 answer throws
                // IOException("500").
                throw new IOException(String.valueOf(status));
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            // Reads the answer body to its end and then drops it.
            while (in.read(buffer) != -1) {
                // the answer body is not used
            }
            in.close();
        } finally {
            // Runs on both success and failure, so the connection is always released.
            connection.disconnect();
        }
    }
}
