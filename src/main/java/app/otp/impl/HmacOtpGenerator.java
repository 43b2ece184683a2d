package app.otp.impl;

import app.codec.bytes.ImmutableBytes;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import app.otp.spi.OtpGenerator;

/**
 * OTP generator implementation based on {@link HMac}. It calculates HMACs using
 * the SHA1 digest and performs the final calculation on the hmac to retrieved a
 * resized integer OTP code.
 *
 *
 */
class HmacOtpGenerator implements OtpGenerator {

    /**
     * Null until setKey succeeds; while it is null, computeCode returns an empty string and
     * computeHmac writes nothing.
     */
    private ImmutableBytes mac;

    /**
     * Create a new instance without a key.
     */
    HmacOtpGenerator() {
        mac = null;
    }

    /**
     * Calculates HMAC signature.
     *
     * @param src the payload of the signature.
     * @param len the length of the payload.
     * @param dst the bytes where signature is stored.
     */
    private void computeHmac(byte[] src, int len, byte[] dst) {
        if (hasKey()) {
            // A new Hmac is built per call, so no MAC state carries over between codes.
            HMac hmac = new HMac(new SHA1Digest());
            hmac.init(mac);
            hmac.update(src, 0, len);
            hmac.doFinal(dst, 0);
        }
    }

    /**
     * Check if generator has a Key on it.
     *
     * @return true is has a Key value
     */
    private boolean hasKey() {
        return (mac != null);
    }

    /**
     *
     * @param val the value to convert.
     * @return Converts a long value into a byte array.
     */
    private static byte[] toBytes(long val) {
        byte[] valu = new byte[8];
        valu[0] = (byte) ((val >>> 56) & 0xff);
        valu[1] = (byte) ((val >>> 48) & 0xff);
        valu[2] = (byte) ((val >>> 40) & 0xff);
        valu[3] = (byte) ((val >>> 32) & 0xff);
        valu[4] = (byte) ((val >>> 24) & 0xff);
        valu[5] = (byte) ((val >>> 16) & 0xff);
        valu[6] = (byte) ((val >>> 8) & 0xff);
        valu[7] = (byte) ((val >>> 0) & 0xff);
        return valu;
    }

    /**
     * Computes the time based OTP code.
     *
     * @param digit_count the number of digits of the code.
     * @param time the time period in seconds.
     * @param timeOffset the time offset in seconds.
     * @return the code, or an empty string if no key is set.
     */
    private String computeCode(int digit_count, int time, int timeOffset) {
        if (hasKey()) {
            // Codigo HMAC  . Calculates HMAC signature.
            byte[] hmac = new byte[20];
            // The counter is whole seconds plus timeOffset, divided by the period, sent as 8
            // big-endian bytes. For example, 95 s with period 30 gives counter 3. A period of 0
            // throws ArithmeticException.
            computeHmac(toBytes(((int) (System.currentTimeMillis() / 1000) +
                    timeOffset) / time), 8, hmac);
            // Código Final
            int offset = hmac[19] & 0xf;
            // Masking the top bit keeps the 31-bit code non-negative, so the digit loop below
            // never sees a negative remainder.
            int code = ((hmac[offset] & 0x7f) & 0xff) << 24;
            code |= (hmac[offset + 1] & 0xff) << 16;
            code |= (hmac[offset + 2] & 0xff) << 8;
            code |= hmac[offset + 3] & 0xff;

            // Formata o Código Final.
            char[] raw = new char[digit_count];
            // Keeps the lowest digit_count decimal digits and pads zeros on the left. For example,
            // 1234567 with 6 digits gives "234567".
            for (int i = 0; i < digit_count; i++) {
                raw[digit_count - i - 1] = (char) (48 + (code % 10));
                code /= 10;
            }
            return new String(raw);
        } else {
            return "";
        }
    }

    //will throw an exception received by caller
    private void throwInvalidKey() throws OtpException {

        throw new OtpException("Invalid key");
    }

    /**
     * Sets OTP Key from byte array.
     *
     * @param key the OTP key, its length must be a multiple of 10, 15 or 16.
     */
    private void setKeyBytes(byte[] key) throws Exception {
        if (key == null) {
            throw new Exception("Invalid argument!");
        }
        // Key lengths divisible by 10, 15 or 16 are accepted, for example 20, 30 or 32 bytes.
        boolean validLength = (key.length % 10 == 0) ||
                (key.length % 16 == 0) ||
                (key.length % 15 == 0);
        if (!validLength) {
            throw new Exception("Invalid argument!");
        }
        mac = new ImmutableBytes(key);
    }

    @Override
    public String generate(int digit_count, int time, int offset) {

        return computeCode(digit_count, time, offset);
    }

    @Override
    public void setKey(byte[] bytes) throws OtpException {
        // Any rejection is logged and rethrown as OtpException. A failed validation leaves the
        // previous key in place.
        try {
            setKeyBytes(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            throwInvalidKey();
        }
    }
}
