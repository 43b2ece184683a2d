/*
 * Shows an animated sync indicator, starts a synchronisation of one record and reports the outcome
 * through syncCallback. onCreateView looks up the record for the serial number and activation URL
 * passed as arguments and hands it with the callback to startScanResult. The error paths reset the
 * session right away and show an error dialog whose text id and link code depend on the code
 * received, with placeholder names and values passed as two parallel lists. The success path shows
 * a message and resets the session only when it is tapped.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import d.b.a.c.callback.ResponseListener;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.BlinkException;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.view.activity.DVMain;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SyncDialog extends BaseUnlockFragment {
    private AppCompatActivity activity;
    /**
     * Filled by the lookup in onCreateView and passed to startScanResult.
     */
    private DataRecord record;

    ResponseListener syncCallback = new ResponseListener() {

        @Override
        public void onStatus(int status) {

            // The session reset and token refresh wait for the user to tap the message, and only a
            // DVMain host refreshes its tokens.
            DCApp.showMessageWithListener(activity, R.string.dbSynchronizeSuccessful, new OnClickListener() {
                public void onClick(final View v) {
                    resetSession();
                    if (activity instanceof DVMain) {
                        ((DVMain) activity).refreshTokens();
                    }
                }
            });
        }

        @Override
        public void onStatusError(int errorCode, Exception exception) {
            // The lists are filled in pairs, name then value, so index n of one matches index n of
            // the other.
            List<String> errorFields = new ArrayList<String>();
            List<String> errorFieldsValue = new ArrayList<String>();
            String link = "";
            int stringId;
            // Codes 9000 and 2304 map to fixed messages with no placeholders. Any other code fills
            // #{code} and #{msg} into A15002, with an empty message when no exception is given;
            // code 5 without an exception yields the values "5" and "".
            if (errorCode == 9000) {
                stringId = R.string.A15006;
                link = "A15006";
            } else if (errorCode == 2304) {
                link = "A25000";
                stringId = R.string.A25000;
            } else {
                errorFields.add("#{code}");
                errorFieldsValue.add("" + errorCode);

                errorFields.add("#{msg}");
                if (exception != null) {
                    errorFieldsValue.add(exception.getLocalizedMessage());
                } else {
                    errorFieldsValue.add("");
                }
                link = "A15002";
                stringId = R.string.A15002;
            }

            // The session is reset before the dialog appears, so it does not depend on the user
            // dismissing it.
            resetSession();

            DCApp.showErrorDialogWithReplacements(activity, stringId, errorFields, errorFieldsValue, link);
        }

        @Override
        public void onStatusMessage(int statusCode, String message) {
            List<String> errorFields = new ArrayList<String>();
            List<String> errorFieldsValue = new ArrayList<String>();
            OnClickListener onClickListener = null;
            int stringId;
            String link;
            // 1444 and 1445 get identical tap listeners and differ only in message and link; those
            // listeners reload tokens only when no valid primary token remains, then refresh a
            // DVMain host. Every other code passes a null listener.
            if (statusCode == 1444) {
                onClickListener=new OnClickListener() {
                    public void onClick(final View v) {
                        resetSession();
                        try {
                            if (!getDCApp().hasValidPrimaryToken(activity)) {
                                getDCApp().loadTokens(activity);
                            }
                            if (activity instanceof DVMain) {
                                ((DVMain) activity).refreshTokens();
                            }
                        }catch (SQLException | ClassNotFoundException eX) {
                            eX.printStackTrace();
                        }
                    }
                };
                link = "A15061";
                stringId = R.string.A15061;
            } else if (statusCode == 1445) {
                onClickListener=new OnClickListener() {
                    public void onClick(final View v) {
                        resetSession();
                        try {
                            if (!getDCApp().hasValidPrimaryToken(activity)) {
                                getDCApp().loadTokens(activity);
                            }
                            if (activity instanceof DVMain) {
                                ((DVMain) activity).refreshTokens();
                            }
                        }catch (SQLException | ClassNotFoundException eX) {
                            eX.printStackTrace();
                        }
                    }
                };
                link = "A15062";
                stringId = R.string.A15062;
            } else if (statusCode == 2304) {
                link = "A25000";
                stringId = R.string.A25000;
            } else {
                // Codes not matched above show A15000 with #{code} as the only placeholder.
                errorFields.add("#{code}");
                errorFieldsValue.add("" + statusCode);
                link = "A15000";
                stringId = R.string.A15000;
            }

            // For 1444 and 1445 the session is reset here and again when the user taps the dialog.
            resetSession();

            DCApp.showErrorDialogWithReplacementsAndListener(activity, stringId, errorFields, errorFieldsValue, link, onClickListener);
        }

        @Override
        public void onResponse(BlinkException error) {
            List<String> errorFields = new ArrayList<String>();
            List<String> errorFieldsValue = new ArrayList<String>();

            String link;
            int stringId;
            // Code 60 fills only #{msg}; any other code fills the sub-code as #{code} and the code
            // as #{type}. The "" + concatenation turns a null message into the text "null".
            if (error.getCode() == 60) {
                stringId = R.string.A15060;
                errorFields.add("#{msg}");
                errorFieldsValue.add("" + error.getMessage());
                link = "A15060";
            } else {
                errorFields.add("#{code}");
                errorFieldsValue.add("" + error.getSubCode());

                errorFields.add("#{type}");
                errorFieldsValue.add("" + error.getCode());

                errorFields.add("#{msg}");
                errorFieldsValue.add("" + error.getMessage());
                stringId = R.string.A15001;
                link = "A15001";
            }

            resetSession();

            DCApp.showErrorDialogWithReplacements(activity, stringId, errorFields, errorFieldsValue, link);
        }

        @Override
        public void onException(Exception e) {
            List<String> errorFields = new ArrayList<String>();
            List<String> errorFieldsValue = new ArrayList<String>();

            errorFields.add("#{msg}");
            errorFieldsValue.add("" + e.getMessage());

            resetSession();

            DCApp.showErrorDialogWithReplacements(activity, R.string.A15003, errorFields, errorFieldsValue, "A15003");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context contextThemeWrapper = new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.db_style_header_no);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.db_popup_sync, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible around the
        // animation.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);

        // Assigned before startScanResult runs, so any callback, including one fired during that
        // call, already has a host to show dialogs on.
        activity = (AppCompatActivity) getActivity();

        ImageView syncImage = view.findViewById(R.id.dbSyncImage);
        com.bumptech.glide.request.target.DrawableImageViewTarget imageViewTarget =
                new com.bumptech.glide.request.target.DrawableImageViewTarget(syncImage);

        // Glide.with(this) ties the request to this fragment's lifecycle, so the animation load is
        // cleared when the fragment is destroyed.
        com.bumptech.glide.Glide.with(this)
                .load(R.raw.gif_sync)
                .into(imageViewTarget);

        String serial, url;
        Bundle args = getArguments();
        serial = args.getString("blobSerialNumber");
        url = args.getString("blobUrlActivation");
        // If the lookup or start throws, the trace is printed and the error goes to the callback
        // like any other sync failure.
        try {
            // findRecord receives both the serial number and the URL from the arguments; the
            // record it returns is what startScanResult synchronises.
            record = buildSdk(activity).getSession(getActivity().getApplicationContext()).findRecord(serial, url);
            getDCApp().startScanResult(activity, syncCallback, record);
        } catch (IOException | SQLException | ClassNotFoundException e) {
            e.printStackTrace();
            syncCallback.onException(e);
        }

        return view;
    }
}
