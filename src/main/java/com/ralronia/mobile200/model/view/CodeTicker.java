/*
 * Ticks once a second on a java.util.Timer thread: each tick asks DCApp for an int value and,
 * whenever the time step changes, for the code text, and hands both to a CodeListener. start()
 * stops any earlier timer, resets the counters and schedules the task 50 ms later and then every
 * 1000 ms at a fixed rate. The task calls run() only while running is true, and stop() clears that
 * flag and cancels the timer. The mode given at construction picks which DCApp getters and which
 * DataRecord field supply the value, the text and the step length. When driven by start(),
 * listener calls arrive on the timer thread, not on the Activity's UI thread.
 */
package com.ralronia.mobile200.model.view;

import android.app.Activity;

import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;

import java.util.Timer;
import java.util.TimerTask;

public class CodeTicker implements Runnable
{
    // ---------------------------------------------------------------------------------------------
    public interface CodeListener
    {
        public void onCode(int code);
        /**
         * Sent only when the time step changes, with the pair-grouped text or " ERRO ".
         */
        public void onDisplay(String display);
    }
    // ---------------------------------------------------------------------------------------------

    private Timer timer;
    /**
     * Each CodeTicker has its own timer and task; start() stops the ones it started before.
     */
    private TimerTask task;
    /**
     * Set to this in reset() so the anonymous TimerTask can call the outer run().
     */
    private CodeTicker self;

    /**
     * stop() clears it before cancelling, so a tick that fires after stop() begins skips run().
     */
    private boolean running;

    private Activity activity;
    private DCApp app;
    private CodeListener callback;
    private int mode;
    private DataRecord timeSource;

    private int currentTime;
    /**
     * Step index for which onDisplay was last sent.
     */
    private int lastCounter;
    private int counter;

    // ---------------------------------------------------------------------------------------------

    public CodeTicker(Activity act, DCApp application, CodeListener listener, DataRecord source, int viewMode)
    {
        init(act, application, listener, source, viewMode);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Group in pairs for display
     */
    private StringBuffer groupByPairs(String inputString)
    {
        // Example: "123456" becomes "12 34 56", and an odd-length input keeps its last character
        // alone: "1234567" becomes "12 34 56 7".
        char[] theString = inputString.toCharArray();
        StringBuffer output = new StringBuffer();

        int n =0;
        while (n+1 < theString.length)
        {
            output.append(theString[n]);
            n++;
            output.append(theString[n]);
            n++;
            // The space goes in only when more characters follow, so even-length input has no
            // trailing space.
            if (n < theString.length)
                output.append(" ");
        }
        if (n < theString.length)
            output.append(theString[n]);

        return output;
    }

    private void init(Activity act, DCApp application, CodeListener listener, DataRecord source, int viewMode)
    {
        this.activity = act;
        this.app = application;
        this.callback = listener;
        this.timeSource = source;
        this.mode = viewMode;

        reset();
    }

    // ---------------------------------------------------------------------------------------------
    private int computeCode()
    {
        // Mode 1 uses getChallengeProgress, modes 0 and 2 use getOtpProgress, and any other value uses
        // getResponseProgress. currentCodeText follows the same split.
        int otp = 0;

        if (mode == 1)
        {
            otp = app.getChallengeProgress(activity, timeSource);
        }
        else if ((mode != 2) && (mode != 0))
        {
            otp = app.getResponseProgress(activity, timeSource);
        }
        else
        {
            otp =  app.getOtpProgress(activity, timeSource);
        }

        return otp;
    }

    // ---------------------------------------------------------------------------------------------
    private String currentCodeText()
    {
        // Returned when any getter or groupByPairs throws; a null text makes toCharArray throw, so
        // it ends here too.
        String result = " ERRO ";
        try
        {
            if (mode == 1)
            {
                result = app.getTokenDisplay(activity, timeSource);
            }
            else if ((mode != 2) && (mode != 0))
            {
                result = app.getTokenInfo(activity, timeSource);
            }
            else
            {
                result = app.getOtp(activity, timeSource);
            }
            result = groupByPairs(result).toString();
        }
        catch (Exception ignored) {}

        return result;
    }

    // ---------------------------------------------------------------------------------------------

    private void reset()
    {
        currentTime = 0;
        // With lastCounter at 0, the first tick sends onDisplay unless its counter is also 0.
        lastCounter = 0;
        counter = 0;

        running = true;
        self = this;
    }

    // ---------------------------------------------------------------------------------------------
    // Controller methods
    // ---------------------------------------------------------------------------------------------
    public void start()
    {
        stop();
        // reset() sets running back to true after stop() cleared it; without it the new task would
        // skip every tick.
        reset();
        timer = new Timer();
        task = new TimerTask()
        {
            @Override
            public void run()
            {
                if (running)
                {
                    self.run();
                }
            }
        };

        timer.scheduleAtFixedRate(task, 50, 1000);
    }

    // ---------------------------------------------------------------------------------------------
    public void stop()
    {
        running = false;
        if ((timer != null) || (task != null))
        {
            // The caller pauses 10 ms, then each step has its own try, so a null timer or task
            // does not keep the other from being cancelled and cleared.
            try { Thread.sleep(10);} catch(Exception ignored) {}
            try { timer.cancel(); } catch(Exception ignored) {}
            try { task.cancel(); } catch(Exception ignored) {}
            try {timer = null;} catch(Exception ignored) {}
            try {task = null;} catch(Exception ignored) {}
        }
        running = false;
    }

    // ---------------------------------------------------------------------------------------------
    //  Timer thread
    // ---------------------------------------------------------------------------------------------
    @Override
    public void run()
    {
        // Task runs every second
        currentTime = (int)(System.currentTimeMillis() / 1000);
        // getDetailCode() is added to the clock as an offset in seconds.
        currentTime += timeSource.getDetailCode();

        int baseTime;
        // Here mode 0 shares getDetailStatus with every mode other than 1 and 2, while computeCode
        // groups 0 with 2.
        if (mode == 1)
        {
            baseTime = timeSource.getDetailFlags();
        }
        else if (mode == 2)
        {
            baseTime = timeSource.getDetailLevel();
        }
        else
        {
            baseTime = timeSource.getDetailStatus();
        }

        // Integer division gives the step index: with currentTime 1000 and baseTime 30 the counter
        // is 33, and it stays so until 1020 makes it 34. A baseTime of 0 throws
        // ArithmeticException on the timer thread.
        counter = currentTime/baseTime;

        int code = computeCode();

        // Has the time step changed?
        if (lastCounter != counter)
        {
            // onDisplay for a new step is sent before that tick's onCode.
            lastCounter = counter;
            callback.onDisplay(currentCodeText());
        }

        callback.onCode(code);
    }
}
