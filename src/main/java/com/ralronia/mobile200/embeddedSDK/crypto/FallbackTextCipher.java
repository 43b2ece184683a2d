/*
 * Text cipher whose key comes from sk and a salt, passed through two BlockCipher layers.
 * Decryption first tries the current cipher. On failure it walks the DeviceSalts values
 * imeiAndroidId, imeiCustomAId, customImeiAndroidId and customImeiCustomAId, then every
 * generatedKeys entry, rebuilding the cipher for each and recording the first salt that works in
 * KeyHolder. A successful fallback leaves this.cipher keyed with that salt, so later encryptText
 * and decryptText calls use it. If every candidate fails, a CodecException is thrown and the
 * previous cipher is restored.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import android.util.Log;

import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.BlockCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.DigestUtil;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;
import com.ralronia.mobile200.embeddedSDK.p.DeviceSalts;
import com.ralronia.mobile200.embeddedSDK.session.KeyHolder;

class FallbackTextCipher implements TextCipher {
    /**
     * Replaced on every fallback attempt and shared by encryption and decryption.
     */
    private StringCipher cipher = null;
    /**
     * sk is kept so each fallback can re-derive the cipher with a different salt.
     */
    private byte[] key = null;

    public FallbackTextCipher(byte[] sk, byte[] salt) {
        // Runs before key is assigned, which works because initCipher uses its parameter. A
        // failure here makes the constructor throw CodecException.
        initCipher(sk, salt);
        this.key = sk;
    }

    private void initCipher(byte[] sk, byte[] salt) {
        try {
            // The constant is Base64-decoded and then hex-decoded to form the first-layer key.
            byte[] tempKEv2 = Base64Util.decodeString(KeyMaterial.keySecondary).getBytes();
            byte[] tempKv2 = org.bouncycastle.util.encoders.Hex.decode(tempKEv2);
            BlockCipher skCipher = new BlockCipher(tempKv2);
            // ev is sk encrypted under the constant key, and ev then keys the second layer.
            byte[] ev = skCipher.encryptBytes(sk);
            BlockCipher evCipher = new BlockCipher(ev);
            int ungarbledIndex = 6;
            int garbledIndex = 20;
            // 6 bytes of ev, then 20 digest bytes, then the remaining bytes of ev
            byte[] ivh = new byte[32];
            // Positions 0–5 take ev[0..5], positions 6–25 take saltDigest[0..19], and positions
            // 26–31 take ev[26..31]. ev must have at least 32 bytes and the digest at least 20, or
            // an index exception becomes a CodecException.
            byte[] saltDigest = DigestUtil.digest(salt);
            for (int i = 0; i < ungarbledIndex; i++) {
                ivh[i] = ev[i];
            }
            for (int i2 = 0; i2 < garbledIndex; i2++) {
                // ungarbledIndex advances from 6 to 26, so the third loop starts at 26.
                ivh[ungarbledIndex] = saltDigest[i2];
                ungarbledIndex++;
            }
            for (int i3 = ungarbledIndex; i3 < 32; i3++) {
                ivh[i3] = ev[i3];
            }
            // ivh encrypted under ev gives the final StringCipher key.
            byte[] bt = evCipher.encryptBytes(ivh);
            this.cipher = new StringCipher(bt);
        } catch (Exception e) {
            // sneakyThrow lets the checked CodecException leave a method that declares no throws
            // clause.
            throw sneakyThrow(new CodecException());
        }
    }

    private String decryptWithAndroidIdKey(String sourceText) {
        Log.d("embeddedSDK", "DescriptografarDNA1");
        // Each step in the chain is skipped when its salt is null, passing straight to the next
        // step.
        if (DeviceSalts.imeiAndroidId != null) {
            initCipher(this.key, DeviceSalts.imeiAndroidId);
            Log.d("embeddedSDK", "Using generated key imei_androidId");
            try {
                String result = this.cipher.decrypt(sourceText);
                String sourceText2 = ChecksumUtil.stripChecksum(result);
                // The salt is recorded only after both decryption and checksum stripping succeed.
                KeyHolder.setSharedSecret(DeviceSalts.imeiAndroidId);
                Log.d("embeddedSDK", "Decripted using generated key");
                return sourceText2;
            } catch (Exception e) {
                // Any failure moves on to the next salt in the fixed order.
                return decryptWithCustomAidKey(sourceText);
            }
        }
        return decryptWithCustomAidKey(sourceText);
    }

    private String decryptWithCustomAidKey(String sourceText) {
        Log.d("embeddedSDK", "DescriptografarDNA2");
        if (DeviceSalts.imeiCustomAId != null) {
            initCipher(this.key, DeviceSalts.imeiCustomAId);
            Log.d("embeddedSDK", "Using generated key imei_customAId");
            try {
                String result = this.cipher.decrypt(sourceText);
                String sourceText2 = ChecksumUtil.stripChecksum(result);
                KeyHolder.setSharedSecret(DeviceSalts.imeiCustomAId);
                Log.d("embeddedSDK", "Decripted using generated key");
                return sourceText2;
            } catch (Exception e) {
                return decryptWithCustomImeiKey(sourceText);
            }
        }
        return decryptWithCustomImeiKey(sourceText);
    }

    private String decryptWithCustomImeiKey(String sourceText) {
        Log.d("embeddedSDK", "DescriptografarDNA3");
        if (DeviceSalts.customImeiAndroidId != null) {
            initCipher(this.key, DeviceSalts.customImeiAndroidId);
            Log.d("embeddedSDK", "Using generated key customImei_androidId");
            try {
                String result = this.cipher.decrypt(sourceText);
                String sourceText2 = ChecksumUtil.stripChecksum(result);
                KeyHolder.setSharedSecret(DeviceSalts.customImeiAndroidId);
                Log.d("embeddedSDK", "Decripted using generated key");
                return sourceText2;
            } catch (Exception e) {
                return decryptWithCustomImeiAidKey(sourceText);
            }
        }
        return decryptWithCustomImeiAidKey(sourceText);
    }

    private String decryptWithCustomImeiAidKey(String sourceText) {
        Log.d("embeddedSDK", "DescriptografarDNA4");
        if (DeviceSalts.customImeiCustomAId != null) {
            Log.d("embeddedSDK", "Using generated key customImei_customAId");
            initCipher(this.key, DeviceSalts.customImeiCustomAId);
            try {
                String result = this.cipher.decrypt(sourceText);
                String sourceText2 = ChecksumUtil.stripChecksum(result);
                KeyHolder.setSharedSecret(DeviceSalts.customImeiCustomAId);
                Log.d("embeddedSDK", "Decripted using generated key");
                return sourceText2;
            } catch (Exception e) {
                return decryptWithKeyList(sourceText);
            }
        }
        return decryptWithKeyList(sourceText);
    }

    private String decryptWithKeyList(String sourceText) {
        Log.d("embeddedSDK", "DescriptografarDNA5");
        if (DeviceSalts.generatedKeys != null) {
            // Entries are tried in list order and the first success wins; each failure is only
            // logged.
            for (byte[] itemKey : DeviceSalts.generatedKeys) {
                try {
                    Log.d("embeddedSDK", "Using generated key");
                    initCipher(this.key, itemKey);
                    String result = this.cipher.decrypt(sourceText);
                    String sourceText2 = ChecksumUtil.stripChecksum(result);
                    KeyHolder.setSharedSecret(itemKey);
                    Log.d("embeddedSDK", "Decripted using generated key");
                    Log.d("embeddedSDK", "DescriptografarDNA5 done");
                    return sourceText2;
                } catch (Exception e) {
                    Log.d("embeddedSDK", "Error using generated key");
                }
            }
        }
        // Reached when every candidate has failed or generatedKeys is null.
        throw sneakyThrow(new CodecException());
    }

    @Override // com.ralronia.mobile200.embeddedSDK.crypto.TextCipher
    public String decodeText(String sourceText) throws CodecException {
        String result = "";
        // Empty input returns "" without decoding; a null input throws NullPointerException from
        // length().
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
        Log.d("embeddedSDK", "Descriptografar");
        try {
            // Fast path using whatever cipher is current, which may be a salt chosen by an earlier
            // fallback.
            String result = this.cipher.decrypt(sourceText);
            return ChecksumUtil.stripChecksum(result);
        } catch (Exception e) {
            // Saved because the fallback chain rebuilds this.cipher for each candidate; a total
            // failure must not leave the last failed candidate in place.
            StringCipher current = this.cipher;
            try {
                return decryptWithAndroidIdKey(sourceText);
            } catch (Exception e2) {
                this.cipher = current;
                // Rethrows what the chain raised, normally the CodecException from its final step.
                throw e2;
            }
        }
    }

    @Override // com.ralronia.mobile200.embeddedSDK.crypto.TextCipher
    public String encryptText(String sourceText) {
        try {
            // The checksum is appended before encryption so decryption can strip it.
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
        // The cast is unchecked, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
