/*
 * Shows the app's pending QR-code transaction as a stack of centred text views and drives a
 * CodeTicker that reports progress and display text for it. onCreate reads the transaction and
 * builds the views. It then splits the "BlobData" extra into a record key and password, looks up a
 * DataRecord through the SDK session, and hands that record with the "QRCodeType" extra to the
 * ticker. The ticker's callbacks write to the progress bar and response view, so both are looked
 * up before the ticker is created. The ticker is started in onResume and stopped in onPause;
 * without a pending transaction the app is routed to its start screen instead.
 */
package com.ralronia.mobile200.view.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.model.qrcode.SMQ_CampoSS;
import com.ralronia.mobile200.model.qrcode.SMQ_TransacaoSS;
import com.ralronia.mobile200.model.view.CodeTicker;
import com.ralronia.mobile200.model.view.DMRoundCornerProgressBar;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class DVQrcodeTransaction extends DVTemplateToolbar
{
    /**
     * Receives one text view for the title and up to two per field, in field order.
     */
    LinearLayout dataLayout;
    /**
     * Shows the latest text from the ticker; the copy button reads its content back from here.
     */
    TextView responseView;
    DMRoundCornerProgressBar progressBar;
    /**
     * Stays null when there is no transaction, no extras or no blob; the lifecycle methods check
     * for null before starting or stopping it.
     */
    CodeTicker transactionWorker;


    /**
     * Builds one label. Only the DVQrcodeField style gets the regular font; every other style gets
     * the bold one. Padding is converted from dp to px with rounding: 15 dp at density 1.5 gives
     * 22.5 + 0.5, truncated to 23 px. Zero or negative padding leaves the view's default.
     */
    private TextView createStyledTextView(String text, int style, int bottomPaddingDP) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextAppearance(this, style);
        if (style == R.style.DVQrcodeField) {
            tv.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.dbFontRegular)));
        } else {
            tv.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.dbFontBold)));
        }
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        if (bottomPaddingDP > 0) {
            int bottomPaddingPX = (int)(bottomPaddingDP * getResources().getDisplayMetrics().density + 0.5f);
            tv.setPadding(0, 0, 0, bottomPaddingPX);
        }
        return tv;
    }


    /**
     * Replaces any previous ticker. Its callbacks may arrive off the main thread, so each one
     * posts its view update through runOnUiThread.
     */
    private void startTransaction(DataRecord profile, int type) {
        transactionWorker = new CodeTicker(this, dbGetApp(), new CodeTicker.CodeListener() {
            @Override
            public void onCode(final int n) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(n);
                    }
                });
            }

            @Override
            public void onDisplay(final String text) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        responseView.setText(text);
                    }
                });
            }
        }, profile, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_transaction);

        dataLayout = findViewById(R.id.LinearLayoutData);

        // The cast assumes the app's pending transaction is an SMQ_TransacaoSS.
        final SMQ_TransacaoSS transaction = (SMQ_TransacaoSS)dbGetApp().getPendingTransaction();
        if (transaction != null){
            List<SMQ_CampoSS> campos = transaction.getCampos();
            // The title gets 40 dp of space below it to separate it from the fields.
            dataLayout.addView(createStyledTextView(transaction.getTitulo(), R.style.DVQrcodeTitle, 40));

            SMQ_CampoSS campo;
            // The loop bound comes from getNumeroCampos rather than the list size, so the list
            // must hold at least that many entries.
            for(int i=0,qtd=transaction.getNumeroCampos(); i<qtd; i++)
            {
                campo = campos.get( i );
                // Null or blank titles and texts are skipped, so each field adds zero, one or two
                // views.
                if (campo.getTitulo() != null && !campo.getTitulo().trim().isEmpty()) {
                    dataLayout.addView(createStyledTextView(campo.getTitulo(), R.style.DVQrcodeField, 0));
                }
                if (campo.getTexto() != null && !campo.getTexto().trim().isEmpty()) {
                    dataLayout.addView(createStyledTextView(campo.getTexto(), R.style.DVQrcodeFieldValue, 15));
                }
            }
            dataLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // Both views must be found before startTransaction, because the ticker callbacks write
            // to them.
            progressBar = this.findViewById(R.id.itemProgressBar);
            responseView = this.findViewById(R.id.textViewResponse);


            final LinearLayout copyButton = findViewById(R.id.dbCopy);
            if (copyButton != null) {
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Whitespace is stripped before copying, so a code shown as "123 456"
                        // reaches the clipboard as "123456".
                        ClipData clip = ClipData.newPlainText("otp", responseView.getText().toString().replaceAll("\\s",""));
                        clipboard.setPrimaryClip(clip);

                        Toast toast = Toast.makeText(DVQrcodeTransaction.this,
                                                     R.string.dbCopyToClipboard,
                                                     Toast.LENGTH_SHORT);
                        // The toast's view can be null; the text then keeps its default alignment.
                        LinearLayout toastLayout = (LinearLayout)toast.getView();
                        if (toastLayout != null && toastLayout.getChildCount() > 0)
                        {
                            TextView toastTv = (TextView)toastLayout.getChildAt(0);
                            toastTv.setGravity(Gravity.CENTER);
                        }
                        toast.show();
                    }
                });
            }

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int codeType = extras.getInt("QRCodeType");
                String blob = extras.getString("BlobData");

                if (blob != null)
                {
                    try
                    {
                        // The blob is read as key&password: part 0 is the record key and part 1
                        // the password.
                        String[] splitPwd = blob.split("&");
                        String codeKey = splitPwd[0];
                        final String password = splitPwd[1];

                        // If the provider, session or lookup throws one of the checked exceptions
                        // caught below, no ticker is created and only an error message is shown.
                        DataRecord profile = dbGetApi().createProvider(DVQrcodeTransaction.this)
                                .getSession(DVQrcodeTransaction.this)
                                .findRecord(codeKey,
                                   password);

                        startTransaction(profile, codeType);
                        // The toolbar title is the profile's detail name, with a home button and
                        // centred text.
                        dbSetToolbar(DVQrcodeTransaction.this, profile.getDetailName(), true, true);
                    }
                    catch (IOException | SQLException | ClassNotFoundException e)
                    {
                        e.printStackTrace();
                        DCApp.showMessage(DVQrcodeTransaction.this, R.string.dbQRCodeTransactionFailed);
                    }
                }
            }
        } else {
            // Nothing else is set up on this path, so transactionWorker stays null.
            dbGetApp().routeStart(this);
        }
    }



    @Override
    protected void onPause(){
        super.onPause();
        DCApp.inForeground = false;
        dbGetApp().unregisterPushReceiver(this);

        // Stops the ticker while the screen is hidden, so no updates run in the background.
        if (transactionWorker != null) {
            transactionWorker.stop();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        DCApp.inForeground = true;
        dbGetApp().registerPushReceiver(this);

        // This also runs right after onCreate, so that is when the ticker created there first
        // starts; after a pause it restarts the same ticker.
        if (transactionWorker != null) {
            transactionWorker.start();
        }
    }
}
