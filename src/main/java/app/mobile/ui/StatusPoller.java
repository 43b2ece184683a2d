package app.mobile.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;

import app.sdk.core.data.record.ConfigRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Polls the token state once per second on a timer and reports
 * the results through a ResultListener.
 */
public class StatusPoller implements Runnable {

    // Task/timer used for timed updates
    private static Timer pollTimer;
    /**
     * Both fields are static, so all instances share them. start() on a second poller replaces the
     * first poller's references.
     */
    private static TimerTask pollTask;
    // The project cards
    private List<ConfigRecord> cards;
    // The tokens to poll
    private List<DataRecord> items;
    /*
     * Maps the last update value to the token, at each value change, runs a token status request
     * and update the display
     */
    private Map<String, Integer> lastValues;
    /*
     * Keep track of the token value change cycle
     */
    private Map<String, Integer> currentValues;
    /*
     * Keeps the status of all tokens
     */
    private Map<String, Integer> results;

    private StatusPoller poller;
    private AppCompatActivity activity;
    // Reference to DCApp parent instance
    private DCApp app;
    /**
     * Receives the status updates of the poller.
     */
    ResultListener callback;
    /*
     * This is the running flag, the polling task only runs while it is true
     */
    private boolean running;
    /**
     * Last computed time plus offset, in seconds. run() overwrites it for each token.
     */
    private int nextCheck;
    /*
     * Keeps track of the last screen shown
     */
    private int lastScreen;
    /*
     * Reloads the cards and tokens when triggered
     */
    public static RefreshListener listener;

    public interface ResultListener {

        void onProgress(int progress);

        void onResults(Map<String, Integer> results);

        void onValue(DataRecord token, String msg);

        void onReset();
    }

    public interface RefreshListener {

        void onRefresh();
    }

    public StatusPoller(AppCompatActivity activity, DCApp app, ResultListener callback) {
        init(activity, app, callback);
    }

    /**
     * A token's status is whatever app.getOtpProgress returns. It is called for every token on every
     * tick.
     */
    private int queryStatus(DataRecord t) {
        return app.getOtpProgress(activity, t);
    }

    /**
     * Groups text into space-separated pairs: "123456" becomes "12 34 56". "12345" gives "12 34 "
     * with a trailing space.
     */
    private StringBuffer formatPairs(String text) {
        char[] c;
        StringBuffer sb = new StringBuffer();
        c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i += 2) {
            sb.append(c[i]);
            sb.append(c[i + 1]);
            if (i + 2 < c.length)
                sb.append(" ");
        }
        return sb;
    }

    /**
     * Reloads cards and tokens but keeps the stored values of known keys, so tokens already shown
     * are not treated as changed. New keys start at 0.
     */
    public void refresh() {
        cards = app.loadCards(activity);
        items = app.getThirdPartyTokens(activity);
        if (items.size() > 0) {
            for (DataRecord t : items) {
                // Tokens are keyed by trimmed source and note joined by "&". Tokens with the same
                // pair share one entry.
                String key = t.getDetailSource().trim() + "&" + t.getDetailNote().trim();
                if (!lastValues.keySet().contains(key))
                    lastValues.put(key, 0);
                if (!currentValues.keySet().contains(key))
                    currentValues.put(key, 0);
            }
        }
    }

    private String readValue(DataRecord t) {
        // Shown when reading the label throws.
        String text = " ERRO ";
        try {
            text = formatPairs(app.getOtp(activity, t)).toString();
        } catch (Exception ex) {
        }

        return text;
    }

    private void init(AppCompatActivity activity, DCApp app, ResultListener callback) {
        // The static listener always points at the most recently created poller.
        listener = new RefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        };
        this.activity = activity;
        this.app = app;
        this.callback = callback;
        results = new LinkedHashMap<String, Integer>();
        lastValues = new LinkedHashMap<String, Integer>();
        currentValues = new LinkedHashMap<String, Integer>();
        reset();
    }

    /**
     * Unlike refresh, this zeroes the stored values of all current tokens and the screen marker,
     * then sets running.
     */
    private void reset() {
        // Fetches the project cards
        cards = app.loadCards(activity);
        // Fetches the tokens
        items = app.getThirdPartyTokens(activity);
        if (items.size() > 0) {
            for (DataRecord t : items) {
                String key = t.getDetailSource().trim() + "&" + t.getDetailNote().trim();
                lastValues.put(key, 0);
                currentValues.put(key, 0);
            }
        }
        nextCheck = 0;
        lastScreen = 0;
        running = true;
        poller = this;
    }

    /**
     * Each call creates a new timer. The first tick comes after 50 ms, then one every 1000 ms at
     * fixed rate. Ticks run on the timer thread, so callbacks run off the UI thread.
     */
    public void start() {
        reset();
        pollTimer = new Timer();
        pollTask = new TimerTask() {

            @Override
            public void run() {
                // running is checked on each tick, so stop() also suppresses a tick that is
                // already queued.
                if (running)
                    poller.run();
            }
        };

        // Runs every 1 second
        pollTimer.scheduleAtFixedRate(pollTask, 50, 1000);
    }

    /**
     * Clears running before cancelling. When both references are null, as before start(), only the
     * flag changes.
     */
    public void stop() {
        running = false;
        if (pollTimer != null || pollTask != null) {
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
            try {
                pollTimer.cancel();
            } catch (Exception ex) {
            }
            try {
                pollTask.cancel();
            } catch (Exception ex) {
            }
            try {
                pollTimer = null;
            } catch (Exception ex) {
            }
            try {
                pollTask = null;
            } catch (Exception ex) {
            }
        }
        running = false;
    }

    @Override
    public void run() {
        int i, count;
        int screen;
        int diff = 0;
        int status;
        String name = null;
        String note = null;
        String key = null;
        int value = 0;
        DataRecord token = null;

        results.clear();
        if (items != null) {
            count = items.size();
            if (count > 0) {
                for (i = 0; i < items.size(); i++) {
                    token = items.get(i);
                    note = token.getDetailNote();
                    name = token.getDetailSource();
                    key = name.trim() + "&" + note.trim();
                    // Current time in seconds plus the token offset
                    nextCheck = (int) (System.currentTimeMillis() / 1000 + token.getDetailCode());
                    // Index of the current token period
                    diff = nextCheck / token.getDetailStatus();
                    currentValues.put(key, diff);
                    value = currentValues.get(key).intValue();
                    // Right after reset the stored value is 0, so the first tick shows every
                    // token.
                    if (value != lastValues.get(key).intValue()) {
                        lastValues.put(key, value);
                        status = queryStatus(token);
                        // Value has changed, display it
                        callback.onValue(token, readValue(token));
                        results.put(key, status);
                    } else {
                        status = queryStatus(token);
                        results.put(key, status);
                    }
                }
                // The same map instance is passed on every tick and cleared at the start of the
                // next one.
                callback.onResults(results);
            }
        }
        if (cards != null) {
            if (cards.size() > 0) {
                count = 0;
                int[] ret = app.getProgress(activity);
                if (ret != null) {
                    // Only a two-element reply is used: screen, then progress. A screen change
                    // calls onReset before onProgress.
                    if (ret.length == 2) {
                        screen = ret[0];
                        // Changing cards? reset UI
                        if (lastScreen != screen) {
                            lastScreen = screen;
                            callback.onReset();
                        }
                        count += ret[1];
                        callback.onProgress(count);
                    }
                }
            }
        }
    }
}
