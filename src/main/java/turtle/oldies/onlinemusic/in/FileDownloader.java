/*
 * Handles download requests through the IntentService queue. onStartCommand records cancellations
 * as they arrive; onHandleIntent fetches one URL over HTTP into a .part file, then renames it into
 * place; reply broadcasts each stage. The set of cancelled URIs is the only state shared between
 * the thread that receives intents and the worker thread, which is why it is synchronized.
 */
package turtle.oldies.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. It answers DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, echoing the request's extras; CANCEL stops the download of its
 * FROM_URI at once, or as soon as its queued request starts.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = CacheWorker.EXTRA;
    private static final String ACTION_CANCEL = "turtle.oldies.onlinemusic.in.FileDownloader.action.CANCEL";

    /**
     * Filled on the main thread and read on the worker. An entry stays until a download of that
     * URI finishes its read loop.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, before the intent is queued, so a download that is already running sees
        // the cancellation on its next buffer rather than after it ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent reaches this point only after waiting in the queue. Its work was already
        // done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as already downloaded unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            reply(intent, "DOWNLOADED", null);
            return;
        }
        // Bytes go to a sibling file first, so the target appears only once it is complete;
        // song.mp3 is written as song.mp3.part.
        File partial = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, so "audio/mpeg;
                // charset=x" is matched as "audio/mpeg".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(uri + " is " + type);
                }
                reply(intent, "DOWNLOADING", null);
                // This is -1 when the server sends no length, so TOTAL_BYTES in progress replies
                // can be -1.
                long total = connection.getContentLength();
                long done = 0;
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked once per 16 KB buffer, so a cancellation stops the copy within
                        // one read.
                        if (cancelledUris.contains(uri)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress extras go on a copy of the request, so they don't pile up on
                        // the original that later replies echo.
                        reply(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS", null);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // remove both tests for the cancellation and clears it, so a later request for the
            // same URI starts fresh.
            if (cancelledUris.remove(uri)) {
                partial.delete();
                reply(intent, "CANCELLED", null);
            } else if (partial.renameTo(file)) {
                reply(intent, "DOWNLOADED", null);
            } else {
                throw new IOException("can't write " + file);
            }
        } catch (IOException e) {
            // Any I/O failure, including a failed rename, deletes the partial file and replies
            // ERROR with the exception's message.
            partial.delete();
            reply(intent, "ERROR", e.getMessage());
        }
    }

    private void reply(Intent request, String result, String errorMessage) {
        Intent reply = new Intent("turtle.oldies.onlinemusic.in.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request.getExtras());
        if (errorMessage != null) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
