/*
 * Derives the cipher key from two resource integer arrays and an identifier read from the device.
 * Each array is narrowed to bytes and unwrapped through Base64 and hex decoding. Each result is
 * then hex-decoded once more when it is passed to deriveKey. deriveKey mixes the key, the device
 * id and the second array's bytes into the final 32-byte key.
 */
package app.sdk.core.data.record.crypto;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralronia.mobile200.R;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class DeviceCodec extends BaseCodec {


    public DeviceCodec(Context context) throws CryptoException {

        int[] keyIntArr = context.getResources().getIntArray(R.array.b1);
        byte[] keyBytes = new byte[keyIntArr.length];
        int i;

        for(i = 0; i < keyBytes.length; i++){
            keyBytes[i] = (byte)keyIntArr[i];
        }

        byte[] key = null;

        try{ key = Hex.decode(Base64.decode(Hex.decode(Base64.decode(keyBytes)))); }catch(Exception ignored){ }

        String deviceId = deviceId(context);

        int[] ivIntArr = context.getResources().getIntArray(R.array.b2);
        byte[] ivBytes = new byte[ivIntArr.length];

        for(i = 0; i < ivBytes.length; i++){
            ivBytes[i] = (byte)ivIntArr[i];
        }

        byte[] iv = null;

        try{ iv = Hex.decode(Base64.decode(Hex.decode(Base64.decode(ivBytes)))); }catch(Exception ignored){ }

        deriveKey(Hex.decode(key), deviceId, Hex.decode(iv));

    }


    /**
     * Prefers the Settings.Secure Android id and falls back to the telephony device id; returns
     * null when neither is available.
     */
    @SuppressWarnings("deprecation")
    private String deviceId(Context context){

        String id = null;

        try{

            try{
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if(id != null)
                    return id;
            }catch(Exception ignored){ }

            try{
                TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                id = mTelephonyMgr.getDeviceId();
                if(id != null)
                    return id;
            }catch(Exception e){ e.printStackTrace(); }

        } catch(Error e){
            e.printStackTrace();
        } catch(Throwable throwable) {
            throwable.printStackTrace();
        }

        return id;
    }


    protected void deriveKey(byte[] key, String deviceId, byte[] iv) throws CryptoException {

        try{

            byte[] deviceIdBytes = deviceId.getBytes();
            byte[] uniqueDeviceIdBytes = AesCodec.sha1(deviceIdBytes);

            // The third argument acts as an AES key that encrypts the first argument, and the
            // resulting ciphertext becomes the key for the last step; encryptBytes returns null
            // unless the key length is a multiple of 16.
            AesCodec iv_cipher = new AesCodec(iv);
            byte[] keyEnc = iv_cipher.encryptBytes(key);
            AesCodec keyCipher = new AesCodec(keyEnc);

            byte[] deviceIdKey = new byte[32];
            int i, j;
            // Bytes 0-5 and 26-31 come from the encrypted key and bytes 6-25 from the SHA-1 of the
            // device id, so keyEnc must be at least 32 bytes.
            for(i = 0; i < 6; i++)
                deviceIdKey[i] = keyEnc[i];
            for(j = 0; j < 20; j++, i++)
                deviceIdKey[i] = uniqueDeviceIdBytes[j];
            for(; i < 32; i++)
                deviceIdKey[i] = keyEnc[i];

            deviceIdKey = keyCipher.encryptBytes(deviceIdKey);
            initCipher(deviceIdKey);

        } catch(Exception e){
            e.printStackTrace();
            // Any failure, including a null device id, surfaces from the constructor as a
            // CryptoException.
            throw new CryptoException();
        }

    }


}
