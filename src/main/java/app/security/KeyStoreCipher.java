/*
 * Encrypts and decrypts with an RSA-style key pair kept in a KeyStore under one alias. The cipher
 * transformation, keystore type, key algorithm and certificate subject prefix come from string
 * resources. The constructor obtains the Cipher and loads the KeyStore. encryptWithPrivateKey
 * calls createKeyPair, reads the pair back by alias, encrypts with the private key and returns the
 * result as hex text bytes. decryptWithPublicKey hex-decodes its input and decrypts it with the
 * stored pair's public key. Both methods reinitialize the one shared cipher before use.
 */
package app.security;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import app.codec.Hex;

import com.ralronia.mobile200.R;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCipher {

    private KeyStore keyStore;
    private Context context;
    private String alias;
    private Cipher cipher;

    /**
     * Checked exceptions from getInstance and load are rethrown unchanged through sneakyThrow, so
     * the constructor declares none.
     */
    public KeyStoreCipher(Context context, String alias) {
        this.alias = alias;
        this.context = context;
        try {
            cipher = Cipher.getInstance(this.context.getString(R.string.aks6));
        } catch (Exception x) {
            throw sneakyThrow(x);
        }
        try {
            keyStore = KeyStore.getInstance(this.context.getString(R.string.aks5));
            // Loading with null gives the keystore its provider-backed contents without an input
            // stream; this must happen before loadKeyPair or hasAlias read entries.
            keyStore.load(null);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The generated pair is not returned; callers read it back by alias through loadKeyPair. The
     * certificate runs from now to 100 years ahead with serial number 1, and its subject is the
     * resource prefix followed by the alias.
     */
    private void createKeyPair() throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {

        Calendar startDate = new GregorianCalendar();
        Calendar endDate = new GregorianCalendar();
        endDate.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec.Builder specBuilder = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal(context.getString(R.string.aks3) + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(startDate.getTime())
                .setEndDate(endDate.getTime());

        KeyPairGenerator gen = KeyPairGenerator.getInstance(this.context.getString(R.string.aks4), this.context.getString(R.string.aks5));

        gen.initialize(specBuilder.build());
        gen.generateKeyPair();
    }

    private KeyPair loadKeyPair() throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException {
        // No protection parameter is passed, and the entry is cast as a private key entry.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                .getEntry(alias, null);
        // The public key comes from the entry's certificate, not from a separate entry.
        PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        return new KeyPair(publicKey, privateKey);
    }

    protected boolean hasAlias() throws KeyStoreException {
        return keyStore.containsAlias(alias);
    }

    /**
     * Decrypt data specified.
     *
     * @param dataBytes byte array input.
     * @return decrypted data.
     * @throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
     * UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException
     */
    protected byte[] decryptWithPublicKey(byte[] dataBytes) throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException {
        PublicKey publicKey = loadKeyPair().getPublic();
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        // Input is expected as hex text and is decoded to raw bytes before doFinal; null is passed
        // through unchanged.
        byte[] bytes = dataBytes != null ? Hex.decode(dataBytes) : dataBytes;
        return cipher.doFinal(bytes);
    }

    /**
     * Encrypt data specified.
     *
     * @param data byte array to encrypt.
     * @return encrypted data
     * @throws InvalidAlgorithmParameterException, InvalidKeyException,
     * KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
     * UnrecoverableEntryException
     */
    protected byte[] encryptWithPrivateKey(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            BadPaddingException, IllegalBlockSizeException {

        byte[] cipherText = null;
        createKeyPair();
        PrivateKey privateKey = loadKeyPair().getPrivate();
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        cipherText = cipher.doFinal(data);
        if (cipherText != null) {
            // Hex-encoding turns the ciphertext into ASCII bytes that callers can hold as a
            // String.
            cipherText = Hex.encode(cipherText);
        }
        return cipherText;

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // checked exception escapes undeclared; the RuntimeException return type lets callers
        // write throw sneakyThrow(x).
        throw (T) thrown;
    }
}
