/*
 * Activation requests from both paths go to DCApp.startActivation with the shared
 * activationCallback, which turns each outcome into a dialog. Status 0 shows a success message
 * whose click clears messages and returns to the start screen. Each failure callback picks a
 * string resource and matching tag by code and, for generic cases, fills #{msg}, #{code} and
 * #{type} placeholders. The server field is pre-filled from the first configured server. The code
 * field is hidden when push is disabled, the same condition under which validateInput skips every
 * code check except the null check. DCApp.inForeground follows onResume and onPause.
 */
package com.ralronia.mobile200.view.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.BlinkException;

import app.security.AppPrefs;

import d.b.a.c.callback.ResponseListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Manual activation. It collects server, activation id and code, validates them in
 * validateInput, saves the server URL and calls startActivation. A scanned QR result passed
 * in the extras starts activation directly.
 */
public class DVActivationManual extends DVTemplateToolbar
{
    private EditText serverInput;
    private EditText idInput;
    private EditText codeInput;

    /**
     * Filled from the fields on submit or from the scanned code; validateInput trims server and
     * activationId and rewrites activationId in place.
     */
    private String server;
    private String activationId;
    private String activationCode;
    /**
     * Configured servers from AppConfig in insertion order; onCreate reads only the first value.
     */
    private LinkedHashMap<String, String> serverList;

    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            server = serverInput.getText().toString();
            activationId =  idInput.getText().toString();
            activationCode = codeInput.getText().toString();

            // All fields must have values
            if (validateInput())
            {
                DCApp.showProgress(DVActivationManual.this);
                // Save the server URL first
                AppPrefs.saveUrl(DVActivationManual.this, server);
                // By now validateInput has trimmed server and zero-padded activationId, so the
                // normalized values are sent, not the raw field text.
                dbGetApp().startActivation(DVActivationManual.this, server, activationId, activationCode, activationCallback);
            }
        }
    };

    ResponseListener activationCallback = new ResponseListener()
    {
        @Override
        public void onStatus(int theStatus)
        {
            // 0 means success; any other status is shown as error A12000 together with the status
            // number.
            if (theStatus == 0)
            {
                DCApp.showMessageWithListener(DVActivationManual.this, R.string.dbActivationSuccess, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        DCApp.clearMessages();
                        try
                        {
                            // The message is already cleared; a failure to navigate is only
                            // printed.
                            dbGetApp().goToStart(DVActivationManual.this);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                DCApp.showErrorCode(DVActivationManual.this, R.string.A12000, theStatus);
            }
        }

        @Override
        public void onStatusError(int theCode, Exception e)
        {
            // A12002 with #{msg} and #{code} is the default; codes 9000, 2304, 2310 and 2307 get
            // fixed messages with empty replacement lists, e.g. 2310 shows A12012.
            int msgId = R.string.A12002;
            String errorTag = "A12002";

            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();

            if (theCode == 9000)
            {
                msgId = R.string.A12006;
                errorTag = "A12006";
            }
            else if ((theCode == 2304)
                    || (theCode == 2310)
            )
            {
                msgId = R.string.A12012;
                errorTag = "A12012";
            }
            else if (theCode == 2307)
            {
                msgId = R.string.A12013;
                errorTag = "A12013";
            }
            else
            {
                // When e is null, #{msg} is replaced by an empty string.
                keys.add("#{msg}");
                if (e != null)
                    values.add(e.getLocalizedMessage());
                else
                    values.add("");

                keys.add("#{code}");
                values.add("" + theCode);
            }

            DCApp.showErrorDialogWithReplacements(DVActivationManual.this, msgId, keys, values, errorTag);
        }

        @Override
        public void onStatusMessage(int theCode, String theMessage)
        {
            int msgId = R.string.A12000;
            String errorTag = "A12000";

            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();

            // 9001 has its own message; any other code shows A12000 with #{code}.
            if (theCode == 9001)
            {
                msgId = R.string.A12014;
                errorTag = "A12014";
            }
            else
            {
                keys.add("#{code}");
                values.add("" + theCode);
            }

            DCApp.showErrorDialogWithReplacements(DVActivationManual.this, msgId, keys, values, errorTag);
        }

        @Override
        public void onResponse(BlinkException theException)
        {
            // Display the appropriate error message
            int msgId;
            String errorTag;

            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();

            // Type 40 is an activation error
            if (theException.getCode() == 40)
            {
                // Within type 40, subcodes 1102 and 1006 have their own messages; any other
                // subcode falls back to A12001 with subcode, type and message.
                if (theException.getSubCode() == 1102)
                {
                    msgId = R.string.A12004;
                    errorTag = "A12004";
                }
                else if (theException.getSubCode() == 1006)
                {
                    msgId = R.string.A12005;
                    errorTag = "A12005";
                }
                else
                {
                    keys.add("#{code}");
                    values.add("" + theException.getSubCode());

                    keys.add("#{type}");
                    values.add("" + theException.getCode());

                    keys.add("#{msg}");
                    values.add("" + theException.getErrorMessage());

                    msgId = R.string.A12001;
                    errorTag = "A12001";
                }
            }
            else if (theException.getCode() == 60)
            {
                // Type 60 passes only the error message, as #{msg} of A12060.
                keys.add("#{msg}");
                values.add("" + theException.getErrorMessage());

                msgId = R.string.A12060;
                errorTag = "A12060";
            }
            else
            {
                // Any other type shows A12001; the "" + concatenation turns a null error message
                // into the text "null".
                keys.add("#{code}");
                values.add("" + theException.getSubCode());

                keys.add("#{type}");
                values.add("" + theException.getCode());

                keys.add("#{msg}");
                values.add("" + theException.getErrorMessage());

                msgId = R.string.A12001;
                errorTag = "A12001";
            }

            DCApp.showErrorDialogWithReplacements(DVActivationManual.this, msgId, keys, values, errorTag);
        }

        @Override
        public void onException(Exception theException)
        {
            // Every exception reaching here shows A12003 with its message, or "null" when it has
            // none.
            int msgId = R.string.A12003;
            String errorTag = "A12003";

            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();

            keys.add("#{msg}");
            values.add("" + theException.getMessage());

            DCApp.showErrorDialogWithReplacements(DVActivationManual.this,  msgId, keys, values, errorTag);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvactivation_manual);
        dbSetToolbar(this, R.string.dbTitleActivation, true);

        serverInput = findViewById(R.id.dbActivationServer);
        idInput = findViewById(R.id.dbActivationId);
        codeInput = findViewById(R.id.dbActivationCode);
        codeInput.setInputType(18);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clears focus and hides the keyboard; returning false leaves the action
                // unconsumed, so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    codeInput.clearFocus();
                    hideKeyboard();
                }
                return false;
            }
        });

        Button submitButton = findViewById(R.id.dbActivationManualButton);

        // Set listeners
        submitButton.setOnClickListener(submitListener);

        // Some views are not always visible
        if (!AppConfig.isServerInputEnabled())
        {
            serverInput.setVisibility(View.GONE);
        }

        // The code field is hidden without push, matching validateInput, which then only checks
        // that activationCode is non-null.
        if (!AppConfig.isPushEnabled())
        {
            codeInput.setVisibility(View.GONE);
        }

        // Pre-fill the server field from the first configured server
        serverList = AppConfig.getServers();
        // The server field is made visible here whatever isServerInputEnabled returned above.
        serverInput.setVisibility(View.VISIBLE);
        // Keeps the first 8 characters of the first configured value, and the cursor is then put
        // after them; an empty server map, or a first value shorter than 8 characters, throws
        // here.
        String serverText = serverList.values().toArray()[0].toString().substring(0, 8);
        serverInput.setText(serverText);
        serverInput.setSelection(serverText.length());

        // Does this window have parameters (from activation QR code scanning)?
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // runSdkQuery parses the scanned text; a non-empty result is read as server, id and
            // code at indices 0, 1 and 2, so it must hold at least three entries.
            String qrCodeString = bundle.getString("SCAN_RESULT");
            Vector<String> qrCodeVariables = dbGetApp().runSdkQuery(this, qrCodeString);

            if (qrCodeVariables.size() > 0)
            {
                this.server = qrCodeVariables.get(0);
                this.activationId = qrCodeVariables.get(1);
                this.activationCode = qrCodeVariables.get(2);

                // Both branches show the field with the scanned server; only the second also moves
                // the cursor to its end.
                if (AppConfig.getServerName(this.server).equals("custom_server"))
                {
                    serverInput.setVisibility(View.VISIBLE);
                    serverInput.setText(this.server);
                }
                else
                {
                    serverInput.setVisibility(View.VISIBLE);
                    serverInput.setText(this.server);
                    serverInput.setSelection(this.server.length());
                }

                idInput.setText(this.activationId);
                codeInput.setText(this.activationCode);

                DCApp.showProgress(DVActivationManual.this);

                try
                {
                    // A numeric id is zero-padded to eight digits, e.g. "1234" becomes "00001234";
                    // a non-numeric id is sent unchanged.
                    this.activationId = String.format("%08d", Long.parseLong(this.activationId));
                }
                catch (Exception e)
                {
                    // Ignore
                }
                // This path skips validateInput and AppPrefs.saveUrl, so fields are not
                // trimmed or length-checked.
                dbGetApp().startActivation(this, this.server, this.activationId, this.activationCode, activationCallback);
            }
            else
            {
                // An empty query result shows A21000 and starts no activation.
                DCApp.showErrorDialog(this, R.string.A21000, "A21000");
            }
        }
    }

    /**
     * Checks server, then id, then code, stopping at the first failure with an error dialog and
     * focus on that field. Returning true means server and activationId are trimmed and
     * activationId is numeric and zero-padded.
     */
    public boolean validateInput()
    {
        if (server == null)
        {
            DCApp.showErrorDialog(this, R.string.A12007, "A12007");
            setFocus(this, serverInput);
            return false;
        }

        server = server.trim();
        if (server.length() < 1)
        {
            DCApp.showErrorDialog(this, R.string.A12007, "A12007");
            setFocus(this, serverInput);
            return false;
        }
        else
        {
            // Rejects a value that is only a scheme prefix with nothing after it.
            if (server.equals("http://") || server.equals("https://"))
            {
                DCApp.showErrorDialog(this, R.string.A12011, "A12011");
                setFocus(this, serverInput);
                return false;
            }
        }

        if (activationId == null)
        {
            DCApp.showErrorDialog(this, R.string.A12008, "A12008");
            setFocus(this, idInput);
            return false;
        }

        activationId = activationId.trim();
        if (activationId.length() < 1)
        {
            DCApp.showErrorDialog(this, R.string.A12008, "A12008");
            setFocus(this, idInput);
            return false;
        }

        try
        {
            // Examples: "42" becomes "00000042", a 10-digit id keeps all 10 digits, and "-5"
            // becomes "-0000005"; text that is not a long, or is out of range, shows A12008.
            activationId = String.format("%08d", Long.parseLong(activationId));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            setFocus(this, idInput);
            DCApp.showErrorDialog(this, R.string.A12008, "A12008");
            return false;
        }

        // This null check runs even when push is disabled and the field is hidden.
        if (activationCode == null)
        {
            DCApp.showErrorDialog(this, R.string.A12009, "A12009");
            setFocus(this, codeInput);
            return false;
        }

        if (AppConfig.isPushEnabled())
        {
            activationCode = activationCode.trim();
            if (activationCode.length() < 1)
            {
                DCApp.showErrorDialog(this, R.string.A12009, "A12009");
                setFocus(this, codeInput);
                return false;
            }

            // After trimming, the code must be exactly 6 characters, e.g. "12345" shows A12010.
            if (activationCode.length() != 6)
            {
                DCApp.showErrorDialog(this, R.string.A12010, "A12010");
                setFocus(this, codeInput);
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dvactivation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.db_help)
        {
            // Help is looked up by this class's simple name.
            dbGetApp().showHelp(DVActivationManual.class.getSimpleName(), this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the foreground flag is toggled here; this screen registers no push receiver.
        DCApp.inForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // inForeground is true only while this screen is resumed.
        DCApp.inForeground = true;
    }
}
