package app.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.mobile.ui.ErrorDialogHandler;
import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;

/**
 * Shows the communicate button of the locking screen
 */
public class LockingFragment extends BaseDeviceFragment {

    public static final String TAG = LockingFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_dvlocking, container, false);
        Button commBtn = view.findViewById(R.id.DVCommunicateButton);
        commBtn.setOnClickListener(communicateClickListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    View.OnClickListener communicateClickListener 	= new View.OnClickListener() {

        /**
         * This will fire when the Communicate button has been touched
         */
        @Override
        public void onClick(View arg0) {

            // Communication is prepared before the error handler is built and the call is applied.
            DCApp.showProgress(getActivity());

            ErrorDialogHandler preparedHandler = new ErrorDialogHandler(getHostActivity(),getApp());

            try {
                // Failures from the token lookup or from startTokenSync are printed and shown by the
                // prepared handler.
                getApp().startTokenSync(getHostActivity(), preparedHandler, getApp().findTypeSixToken(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
                preparedHandler.onException(e);
            }

        }

    };

    /** Shows the help index when the help item is selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes only the help item; any other item goes to the superclass handler.
        if (item.getItemId() == R.id.db_help) {
            getApp().showHelpIndex(getActivity());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
