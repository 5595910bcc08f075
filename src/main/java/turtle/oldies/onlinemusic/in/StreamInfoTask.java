/*
 * doInBackground fetches and trims the page and parses it; onPostExecute reports to the listener.
 * The url and errorCode fields carry the outcome from the first phase to the second, so an
 * instance holds one request's state.
 */
package turtle.oldies.onlinemusic.in;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, /7.html at the server's root, and hands on
 * what it reports. On failure the listener gets the queried stream URL with -1 (the server can't
 * be read) or -3 (the page is no status line), then AudioLoadResult.empty().
 */
public class StreamInfoTask extends ActionRunner<String, AudioLoadResult> {
    public interface DownloadListener {
        void onDownloadError(String url, int code);

        void onDownloadResult(AudioLoadResult result);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioLoadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Allows ten seconds each to connect and to read; a timeout is an IOException and
            // becomes -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer browsers only with the status line.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // readLine strips the line breaks, so the page is joined into one line before
                // trimming.
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
            // Keeps only what lies between <body> and </body>, matching case-insensitively and
            // across lines; a page without these tags passes through whole.
            String body = page.toString().replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "");
            try {
                return AudioLoadResult.parse(body);
            } catch (NumberFormatException e) {
                // The body didn't parse as a status line.
                errorCode = -3;
            }
        } catch (IOException e) {
            errorCode = -1;
        }
        return AudioLoadResult.empty();
    }

    @Override
    protected void onPostExecute(AudioLoadResult result) {
        // The error goes first, so the listener sees it before the empty result that always
        // follows.
        if (errorCode != 0) {
            listener.onDownloadError(url, errorCode);
        }
        listener.onDownloadResult(result);
    }
}
