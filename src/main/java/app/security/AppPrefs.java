/*
 * Provides static read and write helpers over one private SharedPreferences file, named by
 * NOME_FILE and fetched through the Context that each method receives. Writers commit
 * synchronously through an Editor, and most of them catch every exception and signal failure with
 * a 1/0 code, a boolean, or not at all. Some values pass through a codec on the way in and out:
 * the URL through TextCodec, the blob key through AES keyed from resource array b3, and bitmaps
 * through PNG and Base64. Entries for users, records and images use keys built from a prefix plus
 * caller data, so each getter, saver and remover of a pair must build the key the same way.
 */
package app.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.model.push.chat.DMChat;
import com.ralronia.mobile200.model.push.chat.DMMessage;

import app.codec.Hex;
import app.mobile.ui.JsonParser;
import app.sdk.core.data.record.ConfigRecord;
import app.sdk.core.data.record.crypto.AesCodec;
import app.base.core.util.codec.TextCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Metodi per la lettura e scrittura delle preferences dell'app
 */

public class AppPrefs {

    /**
     * Every accessor in this class uses this file name with Context.MODE_PRIVATE.
     * Renaming it leaves all values already stored out of reach.
     */
    public static final String NOME_FILE = "bd";//nome del file per la read/write delle preferences

    /**
     * The key is the trimmed user, then "&", then the trimmed password, exactly as
     * saveMigratedPacket builds it. For example, user " bob " and password "x1" give
     * "migratedPacket_bob&x1". A null user or password throws NullPointerException at trim, which
     * is caught, so both that case and an absent entry return null.
     */
    public static String getMigratedPacket(Activity current, String user, String pwd) {
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            String key = user.trim() + "&" + pwd.trim();

            return preferences.getString("migratedPacket_"+key, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Nothing is caught here, so an exception thrown while reading propagates to the caller. When
     * "channels" is unset, the parser is given the empty-string default.
     */
    public static ArrayList<DMChat> getChannels(Activity current){
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        return JsonParser.parseChats(preferences.getString("channels", ""));
    }

    /**
     * The channel name is used as the preference key with no prefix, so it shares one key space
     * with every other entry in this file.
     */
    public static Vector<DMMessage> getMessages(Activity current, String channel){
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        return JsonParser.parseMessages(preferences.getString(channel, ""));
    }

    /**
     * Reverses saveBlobKey in three steps: it reads the encrypted text under KeyOfBlob, decrypts
     * it with an AES key derived from resource array b3, and hex-decodes the plain text into key
     * bytes. It returns null when no key is stored, and also when any exception other than
     * ArrayIndexOutOfBoundsException occurs.
     */
    public static byte[] getBlobKey(Context current){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            byte[] key;
            String keyEncrypted = preferences.getString("KeyOfBlob", null);

            if(keyEncrypted != null) {
                // la chiave AES è ricavata dall'array di risorse b3
                int[] stPwd = current.getResources().getIntArray(R.array.b3);
                byte[] pSk = new byte[stPwd.length];
                // Each resource int is narrowed to its low 8 bits, and the resulting array is
                // hex-decoded into the AES key. These steps must stay identical to saveBlobKey, or
                // stored keys no longer decrypt.
                for (int i = 0; i < pSk.length; i++) pSk[i] = (byte) stPwd[i];
                AesCodec aes = new AesCodec(Hex.decode(pSk));

                String decrypted = aes.decryptFromText(keyEncrypted);
                key = Hex.decode(decrypted);
            } else {
                key = null;
            }
            return key;
        } catch(ArrayIndexOutOfBoundsException arr) {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            String keyEncrypted = preferences.getString("KeyOfBlob", null);

            return Hex.decode(keyEncrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Defaults to 0 when nothing has been saved. savePinErrorsCount writes the same key.
     */
    public static int getPinErrorsCount(Context current){
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        return preferences.getInt("pin_errors_count", 0);
    }

    /**
     * Returns false both when the flag is unset and when an exception occurs, so a caller cannot
     * tell those cases apart. isFingerprintEnabled and isUrlFixDemo work the same way.
     */
    public static boolean isAskPin(Context current){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            return preferences.getBoolean("ask_pin", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFingerprintEnabled(Context current){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            return preferences.getBoolean("enable_fingerprint", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike the neighbouring getters, this one has no try block, so exceptions reach the caller.
     */
    public static boolean isUpdateScenario(Context current) {
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean("update_scenario", false);
    }

    public static boolean isUrlFixDemo(Context current){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            return preferences.getBoolean("URL_FIX_DEMO", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The identifier is prefixed before the lookup: "44" becomes "_isUpdate44", the same key
     * markFirstUpdateCheck writes. Only the presence of the entry matters, not its value.
     */
    public static boolean hasUpdateFlag(Context current, String identifier) {
        identifier = "_isUpdate".concat(identifier);
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        String vUpdate = preferences.getString(identifier, null);
        if (vUpdate != null) {
            return true;
        } else
            return false;
    }

    public static String getAppBlob(Context current){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            return preferences.getString("appBlob", null);
        } catch (Exception e) {
            return null;
        }
    }
    public static String getLastActivity(Context current){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            return preferences.getString("last_activity", null);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns the result of commit, which is false if the removal could not be written.
     */
    public static boolean clearLastActivity(Context current){
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("last_activity");

        return editor.commit();
    }

    /**
     * The stored form is TextCodec output written by saveUrl. A value of length 2 or less is
     * treated as absent and returns null. Any decode exception also returns null.
     */
    public static String getUrl(Context current){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            String url = preferences.getString("url", null);
            if(url != null && url.length() > 2)
                return TextCodec.decode(url.getBytes());
        } catch (Exception e) {}
        return null;
    }

    public static void saveUrlFixDemo(Context current, boolean isFix){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("URL_FIX_DEMO", isFix);
            editor.commit();
        } catch (Exception e) {}
    }

    public static void saveActivityTimeout(Context current, long timeout){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("activityTimeout", timeout);
            editor.commit();
        } catch (Exception e) {}
    }

    /**
     * The URL's bytes in the platform default charset are TextCodec-encoded, and getUrl reverses
     * this. A null url throws inside the try block, so nothing is written and no failure is
     * reported.
     */
    public static void saveUrl(Context current, String url){
        try {
            String cUrl = TextCodec.encode(url.getBytes());

            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("url", cUrl);
            editor.commit();
        } catch (Exception e) {}
    }

    public static void saveAppVersion(Context current, String versione){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("vApp", versione);
            editor.commit();
        } catch (Exception e) {}
    }

    public static void saveServerOrigin(Context current, String versione){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("vSO", versione);
            editor.commit();
        } catch (Exception e) {}
    }

    /**
     * Encrypts and saves the Blob master key
     */
    public static void saveBlobKey(Context current, String key) {
        // A null key skips encryption, and SharedPreferences treats putString with null as
        // removal. KeyOfBlob is then gone and getBlobKey returns null.
        try {
            if(key != null) {
                // Builds the AES key the same way getBlobKey does; the two must stay in step.
                int[] stPwd = current.getResources().getIntArray(R.array.b3);
                byte[] pSk = new byte[stPwd.length];
                for (int i = 0; i < pSk.length; i++) pSk[i] = (byte) stPwd[i];

                byte[] aesKey = Hex.decode(pSk);
                AesCodec aes = new AesCodec(aesKey);

                // getBlobKey hex-decodes the text after decrypting it, so the key passed in is
                // expected to be hex text.
                key = aes.encryptToText(key);
            }
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("KeyOfBlob", key);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key must match getMigratedPacket's format of trimmed user, "&", trimmed password.
     * Changing it in only one place leaves stored packets unreachable. Failures are swallowed, and
     * the caller gets no signal.
     */
    public static void saveMigratedPacket(Context current, String packet, String user, String pwd) {
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String key = user.trim() + "&" + pwd.trim();
            editor.putString("migratedPacket_"+key, packet);
            editor.commit();
        } catch (Exception e) {}
    }

    /**
     * Indica di salvare in preferenze se bisogna mostrare o meno lo scenario di creazione del PIN.
     * @param show se è a true si mostra lo scenario, altrimenti no.
     * @return 1 se si è verificato un errore, 0 altrimenti.
     */
    public static int savePinRegistrationShown(Context current, boolean show)  {
        // Only a thrown exception produces 1. The boolean returned by commit is not checked, so 0
        // comes back even if the write did not persist.
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pin_registration_show", show);
            editor.commit();
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }

    /**
     * Indica di salvare in preferenze l'indicazione di mostrare o meno lo scenario di PIN
     * @param ask se è true si mostra lo scenario, altrimenti no.
     * @return false se si è verificato un errore, true altrimenti
     */
    public static boolean saveAskPin(Context current, boolean ask){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ask_pin", ask);
            editor.commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Salva in preferenze se è in corso lo sblocco del token.
     */
    public static void setUnlocking(Context current, boolean unlocking) {
        // No try block, so exceptions propagate to the caller, unlike most savers here.
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("unlocking", unlocking);
        editor.commit();
    }

    /**
     * Salva in preferenze il numero di errori del PIN.
     * @param count numero di errori
     * @return 1 se si è verificato un errore, 0 altrimenti.
     */
    public static int savePinErrorsCount(Context current, int count) {
        // As in savePinRegistrationShown, the return code reflects thrown exceptions only, not the
        // result of commit.
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("pin_errors_count", count);
            editor.commit();
        } catch (Exception e) {
            return 1;
        }

        return 0;
    }

    /**
     * Compresses the bitmap to PNG, where the quality value has no effect on the lossless format,
     * and Base64-encodes it. The result is stored under "DB_IMAGE_" + detailNote + "_" +
     * detailSource; for example, note "n1" and source "s2" give "DB_IMAGE_n1_s2". A null note or
     * null image throws, and the method returns 1.
     */
    public static int saveDbImage(Context current, DataRecord record, Bitmap img){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();
            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
            String key = record.getDetailNote().concat("_").concat(record.getDetailSource());
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("DB_IMAGE_" + key, encodedImage);
            editor.commit();
        } catch (Exception e){
            return 1;
        }
        return 0;
    }

    /**
     * Rebuilds the same key as saveDbImage. When the stored bytes cannot be decoded as an image,
     * BitmapFactory returns null, and so does this method. A null detailNote throws here, because
     * there is no try block.
     */
    public static Bitmap getDbImage(Context current, DataRecord record){
        String key = record.getDetailNote().concat("_").concat(record.getDetailSource());
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        String encodedImage = preferences.getString("DB_IMAGE_" + key, "");
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * The key must be built as in saveDbImage, or the image entry is left in place.
     */
    public static boolean removeDbImage(Context current, DataRecord record){
        String key = record.getDetailNote().concat("_").concat(record.getDetailSource());
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("DB_IMAGE_" + key);
        return editor.commit();
    }

    /**
     * The key is the record's mode, "_", then its key. The image string is stored as given, with
     * no encoding, and getTpImage returns it unchanged.
     */
    public static int saveTpImage(Context current, ConfigRecord record, String img){
        try {
            String key = record.getMode() + "_" + record.getKey();
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("TP_IMAGE_" + key, img);
            editor.commit();
        } catch (Exception e){
            return 1;
        }

        return 0;
    }

    /**
     * Returns the empty default when no image was saved for this record.
     */
    public static String getTpImage(Context current, ConfigRecord record){
        String key = record.getMode() + "_" + record.getKey();
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        String encodedImage = preferences.getString("TP_IMAGE_" + key, "");

        return encodedImage;
    }

    public static boolean removeTpImage(Context current, ConfigRecord record){
        String key = record.getMode() + "_" + record.getKey();
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("TP_IMAGE_" + key);
        return editor.commit();
    }

    /**
     * Salva in preferenze se si tratta dello scenario di Update
     * @param update true se si tratta dello scenario di Update
     * @return 1 se si è verificato un errore, 0 altrimenti.
     */
    public static int saveUpdateScenario(Context current, boolean update) {
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("update_scenario", update);
            editor.commit();
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }

    /**
     * Before writing, it sets DCApp.firstLaunchDone to true only when the new value is non-null
     * and the currently stored command is null or blank. For example: stored "" with value "X"
     * gives true, stored "A" gives false, and a null value gives false.
     */
    public static int savePushCommand(Context current, String value){
        try {
            // This reads the previous command, so it must run before the new value is committed.
            DCApp.firstLaunchDone = value != null && (AppPrefs.getPushCommand(current)==null || AppPrefs.getPushCommand(current).trim().isEmpty());
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("comandoPush", value);
            editor.commit();
        } catch (Exception e) {
            return 1;
        }

        return 0;
    }

    /**
     * Stores the simple class name of the given activity; for example, an instance of MainActivity
     * stores "MainActivity". getLastActivity reads it back and clearLastActivity removes it.
     */
    public static boolean saveLastActivity(Activity current) {
        try {
            String nomeActivity = current.getClass().getSimpleName();

            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("last_activity", nomeActivity);
            editor.commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void saveAppLang(Context current, String lang) {
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("appLang", lang);
            editor.commit();
        } catch (Exception e) {}
    }

    /**
     * Returns true once commit has been called, whatever commit returned. False comes back only
     * when an exception occurs.
     */
    public static boolean saveFingerprintEnabled(Context current, boolean enabled){
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("enable_fingerprint", enabled);
            editor.commit();

            return true;
        } catch (Exception e) {}

        return false;
    }

    public static String getPushCommand(Context current){
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        return preferences.getString("comandoPush", "");
    }

    /**
     * Address of the server-time service (a GET answered with {"time": unix seconds}): the
     * time_url setting, the built-in service while none is set.
     */
    public static String getTimeUrl(Context current){
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        return preferences.getString("time_url", "http://time.example:9802/sma/sync");
    }

    /**
     * Unlike most savers here, this one returns commit's own result.
     */
    public static boolean saveWizardVersion(Context current, int wizardVersion) {
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("WIZARD_DISPLAYED_VERSION", wizardVersion);
            return editor.commit();
        } catch (Exception e) {}

        return false;
    }

    /**
     * Returns 0 when no version was saved and -1 when reading throws, so callers can tell the two
     * cases apart.
     */
    public static int getWizardVersion(Context current) {
        try {
            SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
            return preferences.getInt("WIZARD_DISPLAYED_VERSION", 0);
        } catch (Exception e) {}

        return -1;
    }

    // true solo alla prima chiamata per questa versione
    public static boolean markFirstUpdateCheck(Context current) {
        // The version is fixed at 44, so the key is "_isUpdate44". The first call stores a marker
        // and returns true, and later calls return false. After that first call,
        // hasUpdateFlag(current, "44") is true. Changing this number makes the next call return
        // true once more.
        int version = 44;
        String identifier = "_isUpdate" + version;
        SharedPreferences preferences = current.getSharedPreferences(NOME_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String vUpdate = preferences.getString(identifier, null);
        if (vUpdate == null) {
            vUpdate = "notnull";
            editor.putString(identifier, vUpdate);
            editor.commit();
            return true;
        } else
            return false;
    }
}
