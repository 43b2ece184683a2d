/*
 * Turns decoded QR-code fields into a titled transaction of display fields and then into a flat
 * list of receipt lines. buildTransaction reads element 0 as a type number. Types 2, 3 and 4 take
 * fields from fixed positions; any other type makes one untitled field per element. formatField
 * then rewrites each field's text according to its kind. buildReceipt lists the transaction title
 * first, then lines for each field, and gets null whenever building fails.
 */
package app.mobile.ui;

import android.app.Activity;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.SdkFacade;
import com.ralronia.mobile200.model.qrcode.SMQ_CampoSS;
import com.ralronia.mobile200.model.qrcode.SMQ_TransacaoSS;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class TransactionBuilder {

    public static SMQ_TransacaoSS buildTransaction(Activity activity, Vector<String> qrcodeData) {
        boolean success = false;
        // 99 stays when element 0 does not parse and sends control to the default case; an empty
        // vector makes get(0) throw before any try.
        int type = 99;
        SMQ_TransacaoSS smq = null;
        String tmp = qrcodeData.get(0);
        try {
            type = Integer.parseInt(tmp);
        } catch (Exception ex) {
        }


        // These field objects are created up front and reused by whichever case runs; the default
        // case makes a fresh one per element.
        SMQ_CampoSS bnc = new SMQ_CampoSS();/* Branch */
        SMQ_CampoSS acc = new SMQ_CampoSS();/* Account */
        SMQ_CampoSS amt = new SMQ_CampoSS();/* Amount */
        SMQ_CampoSS itd = new SMQ_CampoSS();/* ID */
        SMQ_CampoSS owr = new SMQ_CampoSS();/* Owner */

        try {
            switch (type) {
                // Type 2 takes branch, account and amount from positions 1 to 3.
                case 2:

                    smq = new SMQ_TransacaoSS(activity.getString(R.string.dbTransfer));

                    bnc.setTitulo(activity.getString(R.string.dbDestinationBranch));
                    bnc.setTamanho(5);
                    bnc.setTipo(0);
                    bnc.setTexto(qrcodeData.get(1));
                    smq.addCampo(bnc);

                    acc.setTitulo(activity.getString(R.string.dbDestinationAccount));
                    // With size 6 and kind 2, formatField puts a dash before the sixth character
                    // of a longer account, e.g. 1234567 becomes 12345-67.
                    acc.setTamanho(6);
                    acc.setTipo(2);
                    acc.setTexto(qrcodeData.get(2));
                    smq.addCampo(acc);

                    amt.setTitulo(activity.getString(R.string.dbAmount));
                    amt.setTamanho(9);
                    // Kind 3 makes formatField treat the digits as cents and add decimal and
                    // thousands separators.
                    amt.setTipo(3);
                    amt.setTexto(qrcodeData.get(3));
                    smq.addCampo(amt);

                    // Formatting runs once, after all fields are added, and replaces each raw text
                    // with its display form.
                    for (SMQ_CampoSS sms : (List<SMQ_CampoSS>) smq.getCampos()) {
                        sms.setTexto(formatField(sms));
                    }
                    success = true;
                    break;

                // Type 3 takes identifier and amount from positions 1 and 2.
                case 3:

                    smq = new SMQ_TransacaoSS(activity.getString(R.string.dbPayment));

                    itd.setTitulo(activity.getString(R.string.dbIdentifier));
                    itd.setTamanho(8);
                    itd.setTipo(0);
                    itd.setTexto(qrcodeData.get(1));

                    smq.addCampo(itd);

                    amt.setTitulo(activity.getString(R.string.dbAmount));
                    amt.setTamanho(9);
                    amt.setTipo(3);
                    amt.setTexto(qrcodeData.get(2));
                    smq.addCampo(amt);

                    for (SMQ_CampoSS sms : (List<SMQ_CampoSS>) smq.getCampos()) {
                        sms.setTexto(formatField(sms));
                    }
                    success = true;
                    break;

                // Type 4 takes branch with size 8, then account, amount, ID and owner, from
                // positions 1 to 5.
                case 4:

                    smq = new SMQ_TransacaoSS(activity.getResources().getString(R.string.dbTed));

                    bnc.setTitulo(activity.getResources().getString(R.string.dbDestinationBranch));
                    bnc.setTamanho(8);
                    bnc.setTipo(0);
                    bnc.setTexto(qrcodeData.get(1));
                    smq.addCampo(bnc);

                    acc.setTitulo(activity.getResources().getString(R.string.dbDestinationAccount));
                    acc.setTamanho(6);
                    acc.setTipo(2);
                    acc.setTexto(qrcodeData.get(2));
                    smq.addCampo(acc);

                    amt.setTitulo(activity.getResources().getString(R.string.dbAmount));
                    amt.setTamanho(9);
                    amt.setTipo(3);
                    amt.setTexto(qrcodeData.get(3));
                    smq.addCampo(amt);

                    itd.setTitulo(activity.getResources().getString(R.string.dbID));
                    itd.setTamanho(9);
                    itd.setTipo(0);
                    itd.setTexto(qrcodeData.get(4));
                    smq.addCampo(itd);

                    owr.setTitulo(activity.getResources().getString(R.string.dbAccountOwner));
                    owr.setTamanho(15);
                    owr.setTipo(0);
                    owr.setTexto(qrcodeData.get(5));
                    smq.addCampo(owr);


                    for (SMQ_CampoSS sms : (List<SMQ_CampoSS>) smq.getCampos()) {
                        sms.setTexto(formatField(sms));
                    }
                    success = true;
                    break;

                // Any other type, including the 99 fallback, keeps every element as an untitled
                // plain field of size 9, element 0 included.
                default:

                    smq = new SMQ_TransacaoSS("");

                    for (int i = 0; i < qrcodeData.size(); i++) {

                        bnc = new SMQ_CampoSS();
                        bnc.setTitulo("");
                        bnc.setTamanho(9);
                        bnc.setTipo(0);
                        bnc.setTexto(qrcodeData.get(i));
                        smq.addCampo(bnc);
                    }

                    for (SMQ_CampoSS sms : (List<SMQ_CampoSS>) smq.getCampos()) {
                        sms.setTexto(formatField(sms));
                    }

                    success = true;
                    break;
            }

        } catch (Exception e) {
            // A missing position throws IndexOutOfBoundsException, caught here, so data that is
            // too short yields null instead of a partial transaction.
            success = false;
        }

        if (success) {
            return smq;
        } else {
            return null;
        }
    }

    /**
     * Kind 1 masks the text, kind 2 inserts a dash, kind 3 formats money, and kind 0 or any other
     * kind returns the text unchanged.
     */
    public static String formatField(SMQ_CampoSS field) {

        // Each character becomes an asterisk and the length is kept, e.g. abcd becomes ****.
        if (field.getTipo() == 1) {

            int length = field.getTexto().length();
            StringBuffer pass;
            pass = new StringBuffer(length);

            while (pass.length() < length) {
                pass.append('*');
            }
            return pass.toString();
        } else if (field.getTipo() == 0) {
            return field.getTexto();
        } else if (field.getTipo() == 2) {
            int length = field.getTexto().length();
            StringBuffer acc;
            acc = new StringBuffer(length + 1);

            acc.append(field.getTexto());
            // The dash is inserted at index size minus one only when the text is longer than that,
            // so shorter text is returned unchanged.
            if (length > field.getTamanho() - 1) {
                acc.insert(field.getTamanho() - 1, '-');
            }

            return acc.toString();
        } else if (field.getTipo() == 3) {
            int length = field.getTexto().length();
            StringBuffer mon;
            mon = new StringBuffer(length + 1);

            Locale loc = Locale.getDefault();
            String languageCode = loc.getLanguage();
            // The default locale is read on every call; Portuguese languages get comma decimals
            // with dot grouping, and others the reverse.
            boolean usePortuguese = languageCode.startsWith("pt");
            int interval = 4;

            mon.append(field.getTexto());


            if (usePortuguese) {
                //insert decimal separator
                if (length > 2) {
                    // The last two digits are cents: 123456 gets its comma at index 4, one digit 5
                    // becomes 0,05, two digits 45 become 0,45, and empty text stays empty.
                    mon.insert(length - 2, ',');
                } else if (length == 1) {
                    mon.insert(0, "0,0");
                } else if (length == 2) {
                    mon.insert(0, "0,");
                }
                //insert thousands separators
                for (int i = 2; length > i + 3; i += 3) {
                    mon.insert(mon.length() - i - interval, ".");
                    interval += 1;
                }
            } else {
                //insert decimal separator
                if (length > 2) {
                    // Same steps with the separators swapped, so 123456 ends as 1,234.56.
                    mon.insert(length - 2, '.');
                } else if (length == 1) {
                    mon.insert(0, "0.0");
                } else if (length == 2) {
                    mon.insert(0, "0.");
                }
                //insert thousands separators
                for (int i = 2; length > i + 3; i += 3) {
                    mon.insert(mon.length() - i - interval, ",");
                    interval += 1;
                }
            }
            return mon.toString();
        } else {
            return field.getTexto();
        }
    }

    /**
     * Returns null when buildTransaction does; sdkFacade is not read.
     */
    public static Vector<String> buildReceipt(Activity activity, SdkFacade sdkFacade, Vector<String> qrcodeData) {
        Vector<String> ret = new Vector<String>();
        SMQ_TransacaoSS t = buildTransaction(activity, qrcodeData);
        if (t == null)
            return null;

        List<SMQ_CampoSS> list = t.getCampos();

        ret.add(t.getTitulo());
        String data;

        for (SMQ_CampoSS s : list) {
            // A titled field adds its title and text as two lines. A field titled with the
            // invalid-operation string adds only its title, in place of its text. An untitled
            // field adds only its text, followed by a newline.
            if (s.getTitulo().trim().length() > 0) {
                if (s.getTitulo().trim().equals(activity.getString(R.string.dbInvalidOperation))) {
                    data = s.getTitulo();
                } else {
                    ret.add(s.getTitulo());
                    data = s.getTexto();
                }
            } else {
                data = s.getTexto() + "\n";
            }
            ret.add(data);
        }

        return ret;
    }
}
