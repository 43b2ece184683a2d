/*
 * Splash screen that waits about one second on a background thread and then acts on the UI thread.
 * Below Android M it starts the app directly; otherwise it first asks for the phone-state
 * permission, passing proceedRunnable as the granted callback. The starting flag is saved across
 * recreation, so a restored activity does not start a second wait thread.
 */
package com.ralronia.mobile200.view.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;

public class DVSplash extends DVTemplateToolbar{
    private boolean starting = false;


    private void startApp(){
        dbGetApp().startApp(this);
    }

	/**
	 * This is the granted callback from the permission check. It may be invoked off the main
	 * thread, so it posts startApp to the UI thread.
	 */
	private Runnable proceedRunnable = new Runnable(){
		@Override
		public void run(){
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					startApp();
				}
			});
		}
	};


    private HandlerThread progressThread = new HandlerThread("act_main_progress_bar"){
        @Override
        public void run(){
            // Set before waiting, so a state save during the wait records that startup is under
            // way.
            starting = true;
            try {
                int i = 0;
                // Ten sleeps of 100 ms each, about one second in total.
                while(i < 10) {
                    Thread.sleep(100);
                    i++;
                }
            }
            catch (Exception e) {
            }
            finally{
                // Running from finally means startup proceeds even if the sleep is interrupted.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            startApp();
                        }
                        else {
                            handlePhoneStatePermissions(proceedRunnable);
                        }
                    }
                });
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvsplash);
        dbGetApp().setTestMode(false);
        if (savedInstanceState != null) {
            starting = savedInstanceState.getBoolean("bool_starting");
        }

        if (!starting) {
            progressThread.start();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        DCApp.inForeground = false;
        // Clears the pending-push flag when the splash is left.
        DCApp.pushPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DCApp.inForeground = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("bool_starting", starting);
        super.onSaveInstanceState(outState);
    }
}
