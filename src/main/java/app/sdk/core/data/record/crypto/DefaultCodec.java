/*
 * Builds the cipher key from a resource integer array and the device id passed in. The array is
 * narrowed to bytes and unwrapped through alternating Base64 and hex decoding. A 32-byte buffer
 * that mixes the unwrapped key with the device id hash is then encrypted under that key and handed
 * to initCipher.
 */
package app.sdk.core.data.record.crypto;

import android.content.Context;

import com.ralronia.mobile200.R;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

        public class DefaultCodec extends BaseCodec {


    public DefaultCodec(Context context, String deviceId) throws CryptoException {

        int[] keyIntArr = context.getResources().getIntArray(R.array.b);
        byte[] keyBytes = new byte[keyIntArr.length];

        for(int i = 0; i < keyBytes.length; i++){
            keyBytes[i] = (byte)keyIntArr[i];
        }

        byte[] key = null;

        try{ key = Hex.decode(Hex.decode(Base64.decode(Hex.decode(Base64.decode(keyBytes))))); }catch(Exception ignored){ }

        AesCodec keyCipher = new AesCodec(key);
        byte[] deviceIdKey = new byte[32];

        byte[] deviceIdBytes = deviceId.getBytes();
        byte[] uniqueDeviceIdBytes = AesCodec.sha1(deviceIdBytes);

        int i, j;
        // Bytes 0-5 come from the key, bytes 6-25 from the SHA-1 of the device id, and bytes 26-31
        // from the key again, so the unwrapped key must be at least 32 bytes.
        for(i = 0; i < 6; i++)
            deviceIdKey[i] = key[i];
        for(j = 0; j < 20; j++, i++)
            deviceIdKey[i] = uniqueDeviceIdBytes[j];
        for(; i < 32; i++)
            deviceIdKey[i] = key[i];

        deviceIdKey = keyCipher.encryptBytes(deviceIdKey);
        initCipher(deviceIdKey);

    }


}
