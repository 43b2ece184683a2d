/*
 * Text cipher whose key is fixed at construction from sk. keyPrimary is decoded to key bytes, sk
 * is encrypted under it, and the result keys a second BlockCipher. That cipher encrypts the
 * constant key and then encrypts that output again. The final bytes key one StringCipher used for
 * both directions, with a checksum added before encryption and stripped after decryption. There is
 * no fallback, so any failure becomes a CodecException.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.BlockCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;

class KeyedTextCipher implements TextCipher {
    private StringCipher cipher = null;

    public KeyedTextCipher(byte[] sk) throws CodecException {
        try {
            byte[] tempKey = Base64Util.decodeString(KeyMaterial.keyPrimary).getBytes();
            byte[] key = org.bouncycastle.util.encoders.Hex.decode(tempKey);
            BlockCipher cipher1 = new BlockCipher(key);
            byte[] ev = cipher1.encryptBytes(sk);
            BlockCipher cipher2 = new BlockCipher(ev);
            // ev2 is the constant key under ev, and bt is ev2 encrypted under ev once more.
            byte[] ev2 = cipher2.encryptBytes(key);
            byte[] bt = cipher2.encryptBytes(ev2);
            this.cipher = new StringCipher(bt);
        } catch (Exception e) {
            // A construction failure is thrown as a declared, checked CodecException.
            throw new CodecException();
        }
    }

    @Override // com.ralronia.mobile200.embeddedSDK.crypto.TextCipher
    public String decodeText(String sourceText) throws CodecException {
        String result = "";
        // Empty input returns "" without decoding.
        if (sourceText.length() > 0) {
            try {
                result = Base64Util.decodeString(sourceText.getBytes());
            } catch (Exception e) {
                throw new CodecException();
            }
        }
        return result;
    }

    @Override // com.ralronia.mobile200.embeddedSDK.crypto.TextCipher
    public String decryptText(String sourceText) {
        try {
            String result = this.cipher.decrypt(sourceText);
            return ChecksumUtil.stripChecksum(result);
        } catch (Exception e) {
            // A decrypt or checksum failure surfaces as CodecException even though the method
            // declares none.
            throw sneakyThrow(new CodecException());
        }
    }

    @Override // com.ralronia.mobile200.embeddedSDK.crypto.TextCipher
    public String encryptText(String sourceText) {
        try {
            return this.cipher.encrypt(ChecksumUtil.appendChecksum(sourceText));
        } catch (Exception e) {
            throw sneakyThrow(new CodecException());
        }
    }

    @Override // com.ralronia.mobile200.embeddedSDK.crypto.TextCipher
    public String encodeText(String sourceText) throws CodecException {
        String result = "";
        // Empty input returns "" without encoding.
        if (sourceText.length() > 0) {
            try {
                result = Base64Util.encodeString(sourceText.getBytes());
            } catch (Exception e) {
                throw new CodecException();
            }
        }
        return result;
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows the given throwable unchanged; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
