/*
 * Computes a CRC over a string's bytes as eight uppercase hex digits, appends those digits to
 * text, and later checks and removes them. appendChecksum and verifyAndStrip work as a pair: the
 * last eight characters of verified text must equal the checksum of everything before them.
 */
package app.sdk.core.data.record.crypto;

public class ChecksumUtil {

    private static int crc32(byte[] buffer, int len){

        // Each byte is processed low bit first against the reflected polynomial, starting from all
        // ones and inverting the result at the end.
        int crc = 0xFFFFFFFF;
        int mask = 1;
        int poly = 0xEDB88320;

        for(int i = 0; i < len; i++){
            int val = ((crc & 0xFF) ^ buffer[i]);

            for(int b = 0; b < 8; b++){
                mask = (val & 1);
                val = val >>> 1;
                if(mask > 0){
                    val = val ^ poly;
                }
            }

            crc = (crc >>> 8) ^ val;
        }

        return ~crc;
    }


    public static String verifyAndStrip(String data) throws Exception {

        String verified = null;

        try{
            if(data != null){
                int len = data.length();
                // Text of eight characters or fewer can't hold both content and a checksum, so it
                // is rejected.
                if(len > CHECKSUM_LENGTH){
                    len = len - CHECKSUM_LENGTH;
                    String content = data.substring(0, len);
                    String checksum = data.substring(len);
                    String computedChecksum = checksumHex(content);
                    // The stored checksum is compared after uppercasing, because the computed
                    // digits are uppercase.
                    if(checksum.toUpperCase().equals(computedChecksum)){
                        verified = content;
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        if(verified == null)
            throw new Exception("Invalid data.");

        return verified;

    }


    public static String appendChecksum(String data) throws Exception {

        String verified = null;

        try{
            // Null or empty text is refused, so encode never produces a bare checksum.
            if(data != null && data.length() > 0){
                verified = data + checksumHex(data);
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        if(verified == null)
            throw new Exception("Invalid data.");

        return verified;

    }


    public static String checksumHex(String data) {

        byte[] dataBytes = data.getBytes();
        int checksum = crc32(dataBytes, dataBytes.length);
        String checksumHex = Integer.toHexString(checksum).toUpperCase();

        // Integer.toHexString drops leading zeros, so a value such as 0x00ABCDEF would give only
        // six digits; padding restores it to 00ABCDEF.
        while(checksumHex.length() < CHECKSUM_LENGTH){
            checksumHex = "0" + checksumHex;
        }

        return checksumHex;

    }


    public static final int CHECKSUM_LENGTH = 8;


}
