/*
 * Polls the server, on its own thread, for the state of the long-process requests still tracked,
 * one cycle every five seconds. Each cycle sleeps first, copies the tracked ids under the id
 * holder's lock, and then sends one request for all of them. An answer that is not a success is
 * logged and dropped, so the same ids are asked for again in the next cycle. A successful answer
 * is turned into a list of responses and passed to the polling's listener. The loop ends when
 * polling stops or the thread is interrupted.
 */
package app.polling.thread;

import androidx.annotation.NonNull;

import evlaria.connection.long_process_request.LongProcessApi;
import evlaria.connection.long_process_request.LongProcessRequestPolling;
import evlaria.connection.long_process_request.LongProcessResponse;
import evlaria.logging.BringgLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the server for the state of the tracked long-process requests, every
 * {@link #POLLING_INTERVAL_MS}, until polling stops or the thread is interrupted, and hands each
 * successful answer to the polling listener.
 */
public class PollingThread extends Thread {
    public static final long POLLING_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);

    @NonNull
    public final LongProcessRequestPolling polling;

    public PollingThread(@NonNull LongProcessRequestPolling polling) {
        super("LongProcessPolling");
        this.polling = polling;
    }

    @Override
    public void run() {
        // Both conditions are checked once per cycle, before the sleep.
        while (polling.isRunning() && !isInterrupted()) {
            try {
                // Sleeping first means the first request goes out five seconds after start.
                // Thread.sleep clears the interrupt flag when it throws, so the loop would not see
                // the interrupt; returning from the catch ends the thread instead.
                Thread.sleep(POLLING_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            List<String> ids;
            synchronized (polling.listHolder) {
                // The copy is taken under the holder's own lock, so the network call works on a
                // snapshot and does not hold the lock. Code that changes the ids must lock the
                // same holder.
                ids = new ArrayList<>(polling.listHolder.getIds());
            }
            if (ids.isEmpty()) {
                continue;
            }
            JSONObject json = polling.provider.api.getLongProcessRequests(ids);
            if (!polling.provider.isSuccess(json)) {
                BringgLog.error("PollingThread", "long process polling failed, ids=" + ids);
                continue;
            }
            // A missing array still reaches the listener as an empty list. Entries that are not
            // objects are skipped, so [{…}, null, {…}] gives two responses.
            JSONArray array = json.optJSONArray(LongProcessApi.KEY_LONG_PROCESS);
            List<LongProcessResponse> responses = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        responses.add(new LongProcessResponse(item));
                    }
                }
            }
            // The listener runs on this polling thread.
            polling.listener.onLongProcessRequestPollingResponse(responses);
        }
    }
}
