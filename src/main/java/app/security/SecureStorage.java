/*
 * Keeps one string value under one key in private SharedPreferences, encrypted. store hex-encodes
 * the value, appends a CRC32, encrypts that with KeyStoreCipher and saves the hex ciphertext. If
 * any step throws, it saves a SecureBlobStore ciphertext of the hex value in the same slot
 * instead. load tries SecureBlobStore first when it reports a blob for the alias, otherwise the
 * KeyStore path, and returns null when nothing is stored or no KeyStore entry exists.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;

import app.codec.Hex;

import com.ralronia.mobile200.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class SecureStorage {

    private String key;
    private String prefsName;
    private String alias;
    private KeyStoreCipher cipher;

    public SecureStorage(Context context, String key) {
        // One resource string gives both the keystore alias and, with a leading dot, the
        // preferences file name.
        String prefsName = context.getString(R.string.aks2);
        this.prefsName = "." + prefsName;
        this.alias = prefsName;
        this.key = key;
    }

    /**
     * Created on first use, so the KeyStore is loaded only when a cipher path is actually taken.
     */
    private KeyStoreCipher getCipher(Context context) {
        if (cipher == null) {
            cipher = new KeyStoreCipher(context, alias);
        }

        return cipher;
    }

    private byte[] decryptValue(Context context, String encryptedValueAsHex)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException {
        // The stored hex string is passed as bytes; decryptWithPublicKey hex-decodes it before
        // decrypting.
        byte[] data = getCipher(context).decryptWithPublicKey(encryptedValueAsHex.getBytes());

        // stripChecksum throws unless the last 8 characters match the CRC32 of the rest, and
        // returns the rest.
        String decryptedValue = Crc32Checksum.stripChecksum(new String(data));
        // An empty payload gives null instead of an empty array.
        if(decryptedValue.isEmpty()) return null;

        return Hex.decode(decryptedValue);
    }

    private String readStoredValue(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    private String encryptValue(Context context, String rawValue)
            throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            BadPaddingException, IllegalBlockSizeException {
        // The value is hex-encoded first, so the checksum and cipher work on ASCII text.
        String valueAsHex = new String(Hex.encode(rawValue.getBytes()));
        // appendChecksum throws on empty input, so storing "" always fails here and store falls
        // back to fallbackEncrypt.
        String valueWithChecksum = Crc32Checksum.appendChecksum(valueAsHex);

        byte[] data = valueWithChecksum.getBytes();

        data = getCipher(context).encryptWithPrivateKey(data);
        return new String(data);
    }

    private String fallbackEncrypt(Context context, String value) throws Exception {
        String valueAsHex = new String(Hex.encode(value.getBytes()));
        return SecureBlobStore.encrypt(context, valueAsHex, alias);
    }

    private boolean writeStoredValue(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public void remove(Context context) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    /**
     * Both stored formats share one preferences slot, so the blob store is checked first. A
     * failing hasBlob check counts as no blob, and the KeyStore path is tried next only if the
     * alias exists.
     */
    public String load(Context context) throws Exception {
        String encryptedValueAsHex = readStoredValue(context);
        String rawValue = null;

        boolean hasBlob = false;
        try {
            hasBlob = SecureBlobStore.hasBlob(context, alias);
        } catch (Exception x) {
            // treated as no blob
        }
        if (hasBlob && encryptedValueAsHex != null) {
            rawValue = SecureBlobStore.decrypt(context, encryptedValueAsHex, alias);
            // The blob store holds the hex form, so it is decoded back to the original bytes.
            rawValue = new String(Hex.decode(rawValue));
        } else {
            if (encryptedValueAsHex != null && getCipher(context).hasAlias()) {
                byte[] data = decryptValue(context, encryptedValueAsHex);
                rawValue = new String(data);
            }
        }

        return rawValue;
    }

    public void store(Context context, String value) throws Exception {
        String encryptedValue = null;
        try {
            encryptedValue = encryptValue(context, value);
        } catch (Exception x) {
            x.printStackTrace();
            // Any exception from the KeyStore path, including a checksum error, leads to this
            // path; an exception here leaves store and nothing is written.
            encryptedValue = fallbackEncrypt(context, value);
        }

        writeStoredValue(context, encryptedValue);

    }
}
