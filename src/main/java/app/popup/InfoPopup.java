/*
 * Shows a read-only popup for one stored record, picked through the SDK session by the serial
 * number and activation URL passed as arguments, along with an optional time string. onCreateView
 * inflates the themed layout and looks the record up. It fills the source, note and time fields,
 * then calls updatePushStatus, which turns the record's detail tag into a registered or
 * not-registered label and a possibly shortened id.
 */
package app.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.embeddedSDK.DataRecord;

import java.io.IOException;
import java.sql.SQLException;

public class InfoPopup extends BaseUnlockFragment {

    /**
     * Set by the lookup in onCreateView and read by updatePushStatus.
     */
    DataRecord record;

    TextView pushStatusView;
    TextView pushIdView;

    // Keeps the first and last eight characters of a long push id
    private String abbreviateId(String pushId) {
        // Callers pass only ids longer than 17 characters, so both substrings are in range; for
        // the 20-character id ABCDEFGHIJKLMNOPQRST the result is ABCDEFGH...MNOPQRST.
        String prefix = pushId.substring(0, 8);
        String postfix = pushId.substring(pushId.length() - 8);

        return prefix.concat("...").concat(postfix);
    }

    private void updatePushStatus() {
        String pushId = this.record.getDetailTag();
        int status;

        // A null, empty or whitespace-only tag counts as not registered, and a dash is shown in
        // place of the id.
        if (pushId == null || pushId.trim().isEmpty()) {
            status = R.string.dbPushNotRegistered;
            pushId = "-";
        } else {
            status = R.string.dbPushRegistered;

            // Ids of up to 17 characters are shown whole; longer ones shrink to 19 characters.
            if (pushId.length() > 17) {
                pushId = abbreviateId(pushId);
            }
        }

        this.pushStatusView.setText(status);
        this.pushIdView.setText(pushId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        LayoutInflater customInflater = inflater.cloneInContext(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.db_style_header_no));
        View view = customInflater.inflate(R.layout.db_popup_info, container, false);

        // No title bar, and touches outside the popup do not dismiss it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        Bundle bundle = getArguments();
        String bundleSerial = bundle.getString("blobSerialNumber");
        String bundleUrl = bundle.getString("blobUrlActivation");
        String bundleTime = bundle.getString("blobTime");

        Button closeButton = view.findViewById(R.id.dbPopupInfoClose);
        TextView serialField = view.findViewById(R.id.dbPopupInfoSerial);
        TextView timeField = view.findViewById(R.id.dbPopupInfoTime);
        TextView urlView = view.findViewById(R.id.dbPopupInfoServer);
        pushStatusView = view.findViewById(R.id.dbPopupInfoPush);
        pushIdView = view.findViewById(R.id.dbPopupInfoPushId);

        // If the lookup throws, record stays null and no field or push status is filled in.
        try {
            this.record = buildSdk(getActivity())
                    .getSession(getActivity().getApplicationContext())
                    .findRecord(bundleSerial, bundleUrl);

            serialField.setText(this.record.getDetailSource());

            // The time is optional; when given it gets a UTC suffix, so 10:15 is shown as 10:15
            // (UTC).
            if (bundleTime != null) {
                timeField.setText(bundleTime.concat(" (UTC)"));
            }

            urlView.setText(this.record.getDetailNote());

            // Needs record to be assigned first, so it stays inside the try.
            updatePushStatus();
        } catch (IOException | SQLException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Wired outside the try, so the popup can still be closed after a failed lookup.
        closeButton.setOnClickListener(cancelClickListener);

        return view;
    }
}
