/*
 * Pairs an AesCodec with a checksum. encode appends the checksum and encrypts the text to Base64,
 * while decode decrypts the text and then verifies and removes the checksum. A subclass must call
 * initCipher with a key before either method is used.
 */
package app.sdk.core.data.record.crypto;

import app.sdk.core.data.record.api.Codec;

public abstract class BaseCodec implements Codec {

    protected AesCodec cipher = null;


    @Override
    public String decode(String data){
        try{
            return ChecksumUtil.verifyAndStrip(cipher.decryptFromText(data));
        } catch(Exception e){
            e.printStackTrace();
            // Rethrows a checked CryptoException from decode, which does not declare it, so
            // callers receive that exception unwrapped.
            throw BaseCodec.<RuntimeException>sneakyThrow(new CryptoException());
        }
    }


    protected void initCipher(byte[] key) throws CryptoException {
        try{ cipher = new AesCodec(key); }catch(Exception e){ throw new CryptoException(); }
    }


    @Override
    public String encode(String data) throws CryptoException {

        try{
            return cipher.encryptToText(ChecksumUtil.appendChecksum(data));
        } catch(Exception e){
            e.printStackTrace();
            throw new CryptoException();
        }

    }


    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
