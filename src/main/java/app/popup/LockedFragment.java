package app.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.mobile.ui.ErrorDialogHandler;
import com.ralronia.mobile200.R;
import com.ralronia.mobile200.embeddedSDK.DataRecord;

/**
 * Shows the serial number and the server URL of the locked record
 */
public class LockedFragment  extends BaseDeviceFragment {

    public static final String TAG = LockedFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dvlocked, container, false);

        TextView serialView = view.findViewById(R.id.textView_SerialNumber);
        TextView urlView = view.findViewById(R.id.textView_ServerUrl);

        Button startButton = view.findViewById(R.id.DVStartButton);

        // If findTemplateToken throws, both text views keep their layout text, the error is shown
        // and the start button is still wired.
        try {
            DataRecord record = getApp().findTemplateToken(getActivity());
            serialView.setText(record.getDetailName());
            urlView.setText(record.getDetailNote());
        }
        catch (Exception e) {
            e.printStackTrace();
            new ErrorDialogHandler(getHostActivity(), getApp()).onException(e);
        }

        startButton.setOnClickListener(startClickListener);

        return view;
    }

    View.OnClickListener startClickListener 	= new View.OnClickListener() {

        /**
         * This will fire when the Start button has been touched
         */
        @Override
        public void onClick(View arg0) {

            // Starting the session is left entirely to the app controller, given the host
            // activity.
            getApp().openTemplateHeaderThree(getHostActivity());

        }

    };

}
