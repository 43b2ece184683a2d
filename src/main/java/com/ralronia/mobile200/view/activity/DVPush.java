/*
 * Shows a pending push operation and sends the user's accept or reject answer for it. On each
 * resume, showPushData reads the SDK version, the device and channel IDs, the default token and
 * the stored push command, then fills a fixed grid of five title/value row pairs according to the
 * version. The token it stores in pushSession is what the toolbar and both answer buttons use
 * afterwards. The answer buttons set the shared rejecting flag and call verifyPin with
 * pushCallback, whose handlers show a result dialog and clear the stored push command in most
 * paths. The push receiver is created in onCreate, registered in onResume and unregistered in
 * onPause.
 */
package com.ralronia.mobile200.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.BlinkException;

import d.b.a.c.callback.ResponseListener;
import app.security.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * La pantalla sirve para concretar el ingreso de un PUSH.
 * Todo se hace con el codigo que entrega el PUSH a la app.
 */
public class DVPush extends DVTemplateToolbar {
    /**
     * Set to this in onCreate, so the anonymous listeners and callbacks, where this means the
     * listener itself, can pass the activity as a Context.
     */
    AppCompatActivity activity;
    // visuales del form
    TextView titleView2;
    /**
     * The ten row views form five title/value pairs; setRowText addresses them by one index from 1
     * to 10, and showRows reveals them pair by pair.
     */
    TextView rowTitle1;
    TextView rowValue1;
    TextView rowTitle2;
    TextView rowValue2;
    TextView rowTitle3;
    TextView rowValue3;
    TextView rowTitle4;
    TextView rowValue4;
    TextView rowTitle5;
    TextView rowValue5;
    // parametro "fromForeground" recibido al abrir la pantalla
    boolean fromForeground;
    // token con el que se responde el push
    com.ralronia.mobile200.embeddedSDK.DataRecord pushSession;

    /**
     * Odd indexes pick the title of pair (index + 1) / 2 and even indexes pick the value of pair
     * index / 2, so index 5 goes to rowTitle3 and index 6 to rowValue3. This matches response item
     * i in showPushData.
     */
    private void setRowText(int index, String value) {
        TextView tView = null;
        switch (index) {
            case 1:
                tView = this.rowTitle1;
                break;
            case 2:
                tView = this.rowValue1;
                break;
            case 3:
                tView = this.rowTitle2;
                break;
            case 4:
                tView = this.rowValue2;
                break;
            case 5:
                tView = this.rowTitle3;
                break;
            case 6:
                tView = this.rowValue3;
                break;
            case 7:
                tView = this.rowTitle4;
                break;
            case 8:
                tView = this.rowValue4;
                break;
            case 9:
                tView = this.rowTitle5;
                break;
            case 10:
                tView = this.rowValue5;
                break;
        }
        tView.setText(value);
    }

    /**
     * rowCount includes the title at response index 0. Pair k becomes visible when rowCount is
     * greater than 2k, so size 5 shows pairs 1 and 2 for items 1 to 4. This method only shows
     * rows; hiding is done beforehand in showPushData.
     */
    private void showRows(int rowCount) {
        if (rowCount>2) {
            rowTitle1.setVisibility(View.VISIBLE);
            rowValue1.setVisibility(View.VISIBLE);
        }
        if (rowCount>4) {
            rowTitle2.setVisibility(View.VISIBLE);
            rowValue2.setVisibility(View.VISIBLE);
        }
        if (rowCount>6) {
            rowTitle3.setVisibility(View.VISIBLE);
            rowValue3.setVisibility(View.VISIBLE);
        }
        if (rowCount>8) {
            rowTitle4.setVisibility(View.VISIBLE);
            rowValue4.setVisibility(View.VISIBLE);
        }
        if (rowCount>10) {
            rowTitle5.setVisibility(View.VISIBLE);
            rowValue5.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every row is hidden first, so a resume with fewer items than the previous one does not leave
     * stale rows showing; each version case then reveals only the rows it fills.
     */
    private void showPushData() {

        // oculta todas las filas
        rowTitle1.setVisibility(View.GONE);
        rowValue1.setVisibility(View.GONE);
        rowTitle2.setVisibility(View.GONE);
        rowValue2.setVisibility(View.GONE);
        rowTitle3.setVisibility(View.GONE);
        rowValue3.setVisibility(View.GONE);
        rowTitle4.setVisibility(View.GONE);
        rowValue4.setVisibility(View.GONE);
        rowTitle5.setVisibility(View.GONE);
        rowValue5.setVisibility(View.GONE);

        // version del SDK del push
        String sdkVersion = dbGetApp().getSdkVersion();
        // Device ID
        String pushDeviceId = dbGetApp().getPushDeviceId();
        // The stored IDs may hold the two-character sequence backslash-n, which is turned into a
        // real line break before display; null and empty values are left as they are.
        if (pushDeviceId !=null && !pushDeviceId.isEmpty()) pushDeviceId=pushDeviceId.replace("\\n","\n");
        // Channel ID
        String pushChannelId = dbGetApp().getChannelId();
        if (pushChannelId !=null && !pushChannelId.isEmpty()) pushChannelId=pushChannelId.replace("\\n","\n");
        // toma el token
        com.ralronia.mobile200.embeddedSDK.DataRecord token = dbGetApp().getDefaultToken();
        // recupera al codigo de operacion
        String code = AppPrefs.getPushCommand(this.activity);
        // lo dejo
        this.pushSession = token;
        // por las dudas...
        if (sdkVersion == null) {
            // pushSession was already assigned above, so it is set even when this early return
            // leaves every row hidden and clears the stored push command.
            AppPrefs.savePushCommand(this.activity, null);
            return;
        }
        // A version other than 1 to 4 matches no case, leaving every row hidden and the title
        // unchanged.
        switch (sdkVersion) {
            case "1":
                titleView2.setText(R.string.dbAuthentication);
                rowTitle1.setVisibility(View.VISIBLE);
                rowTitle1.setText(R.string.dbTryingAuthenticate);
                break;
            case "2": {
                Vector<String> response = new Vector<String>();
                StringBuffer error = new StringBuffer();
                // fillPushData builds the response items from the stored push command; only the
                // response size is checked here to decide failure.
                this.dbGetApp().getSdkFacade().fillPushData(this, code, error, response);
                if (response.size()==0) {
                    DCApp.showErrorDialogWithListener(this.activity, R.string.A18004, "A18004", retryListener);     // error de codigo
                    return;
                }
                // procesa en el SDK
                response = this.dbGetApp().runSdkCommand(this.activity, response);     // procesa interactivamente con el SDK
                // runSdkCommand returns the vector to display, replacing the local reference; null
                // and empty results both lead to the same A18004 dialog with retryListener.
                if (response==null) {
                    DCApp.showErrorDialogWithListener(this.activity, R.string.A18004, "A18004", retryListener);     // error de codigo
                    return;
                }
                // si no tengo nada que informar, es que hubo un error
                if (response.size()==0) {
                    DCApp.showErrorDialogWithListener(this.activity, R.string.A18004, "A18004", retryListener);     // error de codigo
                    return;
                }
                // muestra lo devuelto por el SDK
                titleView2.setText(response.get(0));
                this.showRows(response.size());      // genera una grilla con la cantidad de filas indicadas
                for (int i = 1; i < response.size(); i++) {
                    String description = response.get(i);
                    if (description !=null && !description.isEmpty()) description=description.replace("\\n","\n");
                    setRowText(i, description);
                }
            } break;
            case "3": {
                titleView2.setText(R.string.dbAdvancedAuthentication);
                // msje challenge
                rowTitle1.setVisibility(View.VISIBLE);
                rowTitle1.setText(R.string.dbChallenge);
                // respuesta al challenge
                rowValue1.setVisibility(View.VISIBLE);
                // In this version the device ID is shown as the answer under the challenge label.
                rowValue1.setText(pushDeviceId);
            } break;
            case "4": {
                // The channel ID text replaces the title, and the device ID is the only row shown,
                // so rowTitle1 stays hidden.
                titleView2.setText(pushChannelId);   // texto
                // respuesta al texto
                rowValue1.setVisibility(View.VISIBLE);
                rowValue1.setText(pushDeviceId);
            } break;
        }
    }

    /**
     * Clears the stored push command before leaving, then returns through openScreen with the same
     * fromForeground flag this screen was opened with.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppPrefs.savePushCommand(activity, null);
            dbGetApp().openScreen(activity, fromForeground);
            DCApp.clearMessages();
        }
    };

    // resultado del envio de la respuesta
    ResponseListener pushCallback = new ResponseListener() {
        @Override
        public void onStatus(int result) {
            try {
                // Result 0 is success. The rejecting flag, set by whichever button started
                // verifyPin, picks the reject or accept message, and both messages' buttons lead
                // back through openScreen. Any other result shows A18000 with the number in place
                // of #{code}.
                if (result == 0) {
                    AppPrefs.savePushCommand(activity, null);
                    if (rejecting) {
                        DCApp.showMessageWithListener(activity, R.string.dbRejectSuccessPush, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DCApp.clearMessages();
                                dbGetApp().openScreen(activity, fromForeground);
                            }
                        });
                    } else {
                        DCApp.showMessageWithListener(activity, R.string.dbAcceptSuccessPush, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DCApp.clearMessages();
                                dbGetApp().openScreen(activity, fromForeground);
                            }
                        });
                    }
                } else {
                    List<String> keys = new ArrayList<>();
                    List<String> values = new ArrayList<>();
                    keys.add("#{code}");
                    values.add("" + result);
                    DCApp.showErrorDialogWithReplacements(activity, R.string.A18000, keys, values, "A18000");
                }
                // Runs after both branches, so the stored push command is cleared whether or not
                // the status was 0.
                AppPrefs.savePushCommand(activity, null);
            } catch (Exception ex) {
                List<String> keys = new ArrayList<>();
                List<String> values = new ArrayList<>();
                keys.add("#{msg}");
                // String concatenation turns a null message into the text "null" rather than
                // failing.
                values.add("" + ex.getMessage());
                DCApp.showErrorDialogWithReplacements(activity, R.string.A18003, keys, values, "A18003");
                ex.printStackTrace();
            }
        }

        @Override
        public void onStatusError(int errorCode, Exception ex) {
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            int messageId;
            String messageCode;
            // The two listed codes get their own messages with no replacements, so keys and values
            // stay empty for them. Any other code shows A18002 with the localized exception
            // message, or an empty string when there is no exception, and the code.
            if (errorCode == 9000) {
                messageId = R.string.A18006;
                messageCode = "A18006";
            } else if (errorCode == 2310) {
                messageId = R.string.A18007;
                messageCode = "A18007";
            } else {
                keys.add("#{msg}");
                if (ex != null) {
                    values.add(ex.getLocalizedMessage());
                } else {
                    values.add("");
                }
                keys.add("#{code}");
                values.add("" + errorCode);
                messageId = R.string.A18002;
                messageCode = "A18002";
            }
            DCApp.showErrorDialogWithReplacements(activity, messageId, keys, values, messageCode);
            AppPrefs.savePushCommand(activity, null);
        }

        @Override
        public void onStatusMessage(int errorCode, String message) {
            // Unlike the other handlers in this callback, this one leaves the stored push command
            // in place.
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            keys.add("#{code}");
            values.add("" + errorCode);
            DCApp.showErrorDialogWithReplacements(activity, R.string.A18000, keys, values, "A18000");
        }

        @Override
        public void onResponse(BlinkException error) {
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            int messageId;
            String messageCode;
            // Code 60 shows only the message, in A18060. Every other code shows A18001 with the
            // sub-code as #{code}, the code as #{type} and the message as #{msg}.
            if (error.getCode() == 60) {
                messageId = R.string.A18060;
                keys.add("#{msg}");
                values.add("" + error.getErrorMessage());
                messageCode = "A18060";
            } else {
                keys.add("#{code}");
                values.add("" + error.getSubCode());
                keys.add("#{type}");
                values.add("" + error.getCode());
                keys.add("#{msg}");
                values.add("" + error.getErrorMessage());
                messageId = R.string.A18001;
                messageCode = "A18001";
            }
            DCApp.showErrorDialogWithReplacements(activity, messageId, keys, values, messageCode);
            AppPrefs.savePushCommand(activity, null);
        }

        @Override
        public void onException(Exception ex) {
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            keys.add("#{msg}");
            values.add("" + ex.getMessage());
            DCApp.showErrorDialogWithReplacements(activity, R.string.A18003, keys, values, "A18003");
            AppPrefs.savePushCommand(activity, null);
        }
    };

    // enviar respuesta
    View.OnClickListener rejectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DCApp.showLoadingAlt(activity);

            // rejecting is set before verifyPin so that onStatus, which reads it later, shows the
            // reject message; the false argument is what separates this call from the accept path.
            rejecting = true;
            dbGetApp().verifyPin(pushSession, false, activity, pushCallback);
        }
    };

    // enviar respuesta
    View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DCApp.showLoadingAlt(activity);
            // Mirrors rejectListener with true passed and rejecting cleared, so onStatus shows the
            // accept message even after an earlier reject on this screen.
            rejecting = false;
            dbGetApp().verifyPin(pushSession, true, activity, pushCallback);
        }
    };

    /**
     * Shared by the two answer buttons and pushCallback; it holds the last answer sent and is only
     * read when the status comes back as 0.
     */
    boolean rejecting;

    //region ACTIVITY EVENTS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // invoca template base
        super.onCreate(savedInstanceState);
        // asigna layout a vista
        setContentView(R.layout.activity_dvpush);
        // botones
        activity = this;
        Button theButton = this.findViewById(R.id.DVRejectButton);
        Button okButton = this.findViewById(R.id.DVAcceptButton);
        // Each button is wired only if the layout provides it.
        if (theButton != null) {
            theButton.setOnClickListener(this.rejectListener);
        }
        if (okButton != null) {
            okButton.setOnClickListener(this.acceptListener);
        }
        // los labels que vamos a mostrar u ocultar
        titleView2 = this.findViewById(R.id.DVPushTitle);
        rowTitle1 = this.findViewById(R.id.DVPushTextTitle1);
        rowValue1 = this.findViewById(R.id.DVPushTextData1);
        rowTitle2 = this.findViewById(R.id.DVPushTextTitle2);
        rowValue2 = this.findViewById(R.id.DVPushTextData2);
        rowTitle3 = this.findViewById(R.id.DVPushTextTitle3);
        rowValue3 = this.findViewById(R.id.DVPushTextData3);
        rowTitle4 = this.findViewById(R.id.DVPushTextTitle4);
        rowValue4 = this.findViewById(R.id.DVPushTextData4);
        rowTitle5 = this.findViewById(R.id.DVPushTextTitle5);
        rowValue5 = this.findViewById(R.id.DVPushTextData5);

        // rescata parametro invocador, si lo hay
        Bundle extras = getIntent().getExtras();
        // getBoolean returns false for a missing key, and without extras the field keeps its
        // default false, so fromForeground is true only when the launcher set it.
        if (extras != null) {
            this.fromForeground = extras.getBoolean("fromForeground");
        }
        // The receiver is created once here, then registered in onResume and unregistered in
        // onPause for each visible period.
        dbGetApp().createPushReceiver(this);
   }

    @Override
    public boolean onNavigateUp() {
        return super.onNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back only asks for confirmation; confirming clears
        // the stored push command and leaves through openScreen.
        DCApp.showMessageDialog(activity, R.string.dbDiscardPush,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPrefs.savePushCommand(activity, null);
                        DCApp.clearMessages();
                        dbGetApp().openScreen(activity, fromForeground);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // DCApp.inForeground is set false here and true again in onResume, following whether this
        // screen is visible.
        DCApp.inForeground = false;
        dbGetApp().unregisterPushReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DCApp.inForeground = true;
        // Must run before dbSetToolbar, because it assigns pushSession, whose detail name is
        // passed to the toolbar. The grid is rebuilt on every resume from the stored command as it
        // is at that moment.
        showPushData();
        dbSetToolbar(activity, pushSession.getDetailName(), true, true);
        dbGetApp().registerPushReceiver(this);
    }
    //endregion

}
