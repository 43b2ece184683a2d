/*
 * Shows one modal status dialog at a time from static methods. The kinds are animated progress
 * dialogs with a GIF and caption, error and success messages with an icon and button, a two-button
 * prompt, and a migration summary. Every show method posts its work to the activity's UI thread,
 * dismisses any dialog held in the shared static field, then builds, shows and fills a new one
 * from a layout resource. dismissDialog is the common exit: the default button listener calls it,
 * and after closing a showing dialog it runs the application's registered dismiss action.
 */
package com.ralronia.mobile200.model.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;

import app.mobile.ui.ActionRunner;

/**
 * Status dialog class.
 */
public class StatusDialog {


    /**
     * The one dialog this class currently owns. Each show method replaces it and dismissDialog
     * sets it back to null.
     */
    private static Dialog dialog;
    /**
     * Default handler, used when a caller passes no listener and always for the first button of
     * the two-button dialog. It only closes the current dialog.
     */
    private static View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissDialog();
        }
    };

    /**
     * The animated variants differ only in caption and GIF, and sending and connecting share the
     * same animation.
     */
    public static void showSendingDialog(Activity activity) {
        showAnimatedDialog(activity, R.string.dbSendingResponse, R.raw.gif_connecting);
    }

    public static void showUnlockingDialog(Activity activity) {
        showAnimatedDialog(activity, R.string.dbTitleUnlock, R.raw.gif_unlocking);
    }

    public static void showConnectingDialog(Activity activity) {
        showAnimatedDialog(activity, R.string.dbConnecting, R.raw.gif_connecting);
    }

    public static void showMigratingDialog(Activity activity) {
        showAnimatedDialog(activity, R.string.dbMigrating, R.raw.gif_migrating);
    }

    /**
     * A null listener gets the default dismiss behavior. A non-null listener replaces it entirely,
     * so it must call dismissDialog itself if the dialog should close.
     */
    public static void showErrorDialog(Activity activity, String message, View.OnClickListener listener) {
        showImageTextDialog(activity, message, R.drawable.db_dialogerror, listener);
    }

    public static void showSuccessDialog(Activity activity, String message, View.OnClickListener listener) {
        showImageTextDialog(activity, message, R.drawable.db_dialogsuccess, listener);
    }

    public static void showMigrationInfo(Activity activity, final DataRecord dataRecord, View.OnClickListener listener) {
        showMigratedDialog(activity, dataRecord, listener);
    }

    /**
     * The listener goes to the second button only, while the first always dismisses. The second
     * button's listener is installed as given, without the null fallback the other dialogs use.
     */
    public static void showButtonDialog(Activity activity, int messageId, View.OnClickListener listener) {
        showTwoButtonDialog(activity, messageId, listener);
    }

    /**
     * Acts only on a dialog that is showing. An exception from dismiss is swallowed, and
     * runner.perform() still runs afterwards. The reference is always cleared, so a later call does
     * nothing.
     */
    public static void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception err) {
                dialog = null;
            }

            // The action is fetched at dismiss time, so it is whatever DCApp has registered at
            // that moment.
            ActionRunner runner = DCApp.getDismissAction();
            if (runner != null) {
                runner.perform();
            }
        }
        dialog = null;
    }

    /**
     * Dialogs and their views must be touched on the UI thread, so the whole build runs there and
     * callers may invoke this from any thread.
     */
    private static void showAnimatedDialog(final Activity activity, final int stringResId, final int gifResId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closing the previous dialog first keeps at most one on screen. When the old one
                // is still showing, that also fires the registered dismiss action, so replacing a
                // dialog triggers it too.
                if (null != dialog) {
                    dismissDialog();
                    dialog = null;
                }

                dialog = new Dialog(activity);
                // Android requires window features to be requested before setContentView,
                // otherwise it throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.db_dialog2);
                // The transparent background leaves only the layout's own drawing
                // visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Outside taps don't close the dialog, but the back key still can, because
                // cancelable keeps its default of true.
                dialog.setCanceledOnTouchOutside(false);

                // When the activity is finishing, the dialog is built and filled but never shown.
                // It stays in the field, and a later dismissDialog just clears it without running
                // the dismiss action.
                if (!activity.isFinishing()) {
                    dialog.show();
                }

                TextView infoText = dialog.findViewById(R.id.db_dialog2_text);
                ImageView imageView = dialog.findViewById(R.id.db_dialog2_image);

                // Glide loads the raw GIF by resource id into the ImageView through a drawable
                // target, so the animation plays. The load is tied to the activity's lifecycle
                // through with(activity).
                com.bumptech.glide.request.target.DrawableImageViewTarget glide2Target = new com.bumptech.glide.request.target.DrawableImageViewTarget(imageView);
                com.bumptech.glide.Glide.with(activity).load(Integer.valueOf(gifResId)).into(glide2Target);

                infoText.setText(stringResId);
            }
        });
    }

    private static void showImageTextDialog(final Activity activity, final String message, final int imageResId, final View.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != dialog) {
                    dismissDialog();
                    dialog = null;
                }

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // db_dialog1 holds an icon, a message and one button. The migration summary reuses
                // it too.
                dialog.setContentView(R.layout.db_dialog1);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);

                if (!activity.isFinishing()) {
                    dialog.show();
                }

                Button dismissButton = dialog.findViewById(R.id.db_dialog1_button);
                TextView infoText = dialog.findViewById(R.id.db_dialog1_text);
                ImageView imageView = dialog.findViewById(R.id.db_dialog1_image);

                imageView.setImageResource(imageResId);

                infoText.setText(message);

                // A null listener falls back to plain dismissal, so the dialog can always be
                // closed from its button.
                if (listener == null) {
                    dismissButton.setOnClickListener(dismissListener);
                } else {
                    dismissButton.setOnClickListener(listener);
                }
            }
        });
    }

    /**
     * Uses db_dialog3: button1 always dismisses, and button2 runs the caller's listener, which
     * does not close the dialog unless it does so itself.
     */
    private static void showTwoButtonDialog(final Activity activity, final int messageId, final View.OnClickListener proceedClickListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != dialog) {
                    dismissDialog();
                    dialog = null;
                }

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.db_dialog3);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);

                if (!activity.isFinishing()) {
                    dialog.show();
                }

                Button button1 = dialog.findViewById(R.id.db_dialog3_button1);
                Button button2 = dialog.findViewById(R.id.db_dialog3_button2);
                TextView infoText = dialog.findViewById(R.id.db_dialog3_text);

                // messageId is a string resource id, resolved by setText(int).
                infoText.setText(messageId);
                button1.setOnClickListener(dismissListener);
                button2.setOnClickListener(proceedClickListener);
            }
        });
    }

    private static void showMigratedDialog(final Activity activity, final DataRecord dataRecord, final View.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != dialog) {
                    dismissDialog();
                    dialog = null;
                }

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.db_dialog1);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);

                if (!activity.isFinishing()) {
                    dialog.show();
                }

                Button dismissButton = dialog.findViewById(R.id.db_dialog1_button);
                TextView infoText = dialog.findViewById(R.id.db_dialog1_text);
                ImageView imageView = dialog.findViewById(R.id.db_dialog1_image);
                // This section of the shared layout is revealed only for the migration summary.
                LinearLayout migrationInfoLayout = dialog.findViewById(R.id.dbMigrationInfo);
                migrationInfoLayout.setVisibility(View.VISIBLE);

                TextView dbIdText = dialog.findViewById(R.id.dbId);
                TextView server = dialog.findViewById(R.id.dbServer);

                imageView.setImageResource(R.drawable.db_dialogsuccess);

                String detailSource = dataRecord.getDetailSource();
                // Shows only the last 8 characters, so the source must be at least 8 characters
                // long or substring throws. For example, "ABCDEFGH1234" displays "EFGH1234".
                String shortAddress = detailSource.substring(detailSource.length() - 8);

                infoText.setText(R.string.dbMigrated);
                dbIdText.setText(shortAddress);
                server.setText(dataRecord.getDetailNote());

                // As in the other single-button dialogs, a null listener falls back to plain
                // dismissal.
                if (listener == null) {
                    dismissButton.setOnClickListener(dismissListener);
                } else {
                    dismissButton.setOnClickListener(listener);
                }
            }
        });
    }
}
