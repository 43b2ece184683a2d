/*
 * Base64-encodes and decodes byte arrays through Base64Codec, collecting the output in an
 * in-memory stream. Any failure is rethrown as a new Exception with no message or cause.
 */
package d.b.a.c.crypto;

import app.codec.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Base64Util {
    public static String encodeToString(byte[] buf) throws Exception {
        try {
            buf = encode(buf);

            // The bytes become text through the platform default charset, which covers Base64's
            // ASCII characters.
            return new String(buf);
        } catch (Exception e) {
            throw new Exception();
        }
    }

    public static byte[] encode(byte[] buf) throws Exception{
        try{
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            Base64Codec codec = new Base64Codec();
            codec.encode(buf, 0, buf.length, dataOut);

            return bytesOut.toByteArray();
        }catch (Exception e){
            throw new Exception();
        }
    }

    public static byte[] decode(byte[] buf) throws Exception{
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            Base64Codec codec = new Base64Codec();
            // The codec writes decoded bytes through dataOut into bytesOut, so the result is
            // exactly what it wrote.
            codec.decodeBytes(buf, 0, buf.length, dataOut);

            return bytesOut.toByteArray();
        } catch (Exception e) {
            throw new Exception();
        }
    }
}
