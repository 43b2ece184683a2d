/*
 * Runs AES under a fixed key one 16-byte block at a time, with each block encrypted on its own and
 * no chaining between blocks. encryptToText pads a string, encrypts it and Base64-encodes the
 * result. decryptFromText reverses those steps and strips the trailing padding. The class also
 * exposes a SHA-1 helper, which the codecs use to derive keys.
 */
package app.sdk.core.data.record.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AesCodec {

    /**
     * The key is wrapped for the block engine; its length of 16, 24 or 32 bytes selects AES-128,
     * AES-192 or AES-256.
     */
    private org.bouncycastle.crypto.params.KeyParameter key = null;


    public AesCodec(byte[] key){
        this.key = new org.bouncycastle.crypto.params.KeyParameter(key);
    }


    private void processBlock(byte[] input, byte[] output, boolean forEncryption){

        // A new engine is built and initialised for every block, so no cipher state carries over
        // from one call to the next.
        org.bouncycastle.crypto.BlockCipher cipher = new org.bouncycastle.crypto.engines.AESEngine();

        try{ cipher.init(forEncryption, key); }
        catch(IllegalArgumentException e){ e.printStackTrace(); }

        cipher.processBlock(input, 0, output, 0);
        cipher.reset();

    }


    public static byte[] sha1(byte[] data){
        return sha1Digest(data);
    }


    private static byte[] sha1Digest(byte[] data){
        org.bouncycastle.crypto.Digest sha1 = new org.bouncycastle.crypto.digests.SHA1Digest();
        sha1.update(data, 0, data.length);
        // SHA-1 produces a 20-byte digest.
        byte[] hash = new byte[20];
        sha1.doFinal(hash, 0);
        return hash;
    }


    /**
     * Pads text with '*' to a multiple of 16 bytes: 20 bytes get 12 '*' to make 32, two blocks, 32
     * output bytes. An empty string gives an empty array.
     */
    public byte[] encryptString(String data){

        int inputLength = data.getBytes().length;
        int blockCount, inputIndex, outputIndex, startIndex, endIndex, i, j;
        byte[] encrypted, block = new byte[16];
        String input;

        // A 16-byte input goes straight into one block; any other length is padded first.
        if(inputLength == 16){
            encrypted = new byte[16];
            processBlock(data.getBytes(), encrypted, true);
        }else{
            input = data;
            // Padding is measured in encoded bytes, and each '*' adds one byte, so at most 15 are
            // appended.
            while(input.getBytes().length % 16 != 0){
                input = input + "*";
            }
            byte[] inputBytes = input.getBytes();
            inputLength = inputBytes.length;
            blockCount = inputLength / 16;
            encrypted = new byte[blockCount * 16];
            for(i = 0, outputIndex = 0; i < blockCount; i++){
                startIndex = i * 16;
                endIndex = startIndex + 16;
                byte[] blockBytes = Arrays.copyOfRange(inputBytes, startIndex, endIndex);
                processBlock(blockBytes, block, true);
                for(j = 0; j < 16; j++){
                    encrypted[outputIndex++] = block[j];
                }
            }
        }

        return encrypted;

    }


    public byte[] encryptBytes(byte[] data){

        int i, j, inputLength = data.length;

        // Input that is not a whole number of blocks returns null instead of being padded; an
        // empty array gives an empty result.
        if(inputLength % 16 != 0)
            return null;

        byte[] block = new byte[16];
        byte[] blockOut = new byte[16];
        // Each 16-byte slice is copied out, encrypted alone and written back at the same offset,
        // so 32 bytes in give 32 bytes out.
        int blockCount = inputLength / 16;
        byte[] out = new byte[blockCount * 16];

        for(i = 0; i < blockCount; i++){

            int blockStart = i * 16;

            for(j = 0; j < 16; j++){
                block[j] = data[blockStart + j];
            }

            processBlock(block, blockOut, true);

            for(j = 0; j < 16; j++){
                out[blockStart + j] = blockOut[j];
            }

        }

        return out;

    }


    public String encryptToText(String input){

        byte[] data = encryptString(input);
        // The Base64 text is collected in memory; the DataOutputStream only adapts the byte array
        // stream as the encoder's output target.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dest = new DataOutputStream(baos);
        org.bouncycastle.util.encoders.Base64Encoder base64Codec = new org.bouncycastle.util.encoders.Base64Encoder();
        try{ base64Codec.encode(data, 0, data.length, dest); }catch(IOException e){ e.printStackTrace(); }
        byte[] baosBytes = baos.toByteArray();

        // Base64 output is ASCII, so decoding it with the platform charset leaves it unchanged.
        return new String(baosBytes);

    }


    public String decryptBytes(byte[] data){

        int inputLength = data.length;

        // Ciphertext whose length is not a multiple of 16 returns null, and decryptFromText passes
        // that null on to its caller.
        if(inputLength % 16 != 0)
            return null;

        byte[] decrypted;

        if(inputLength == 16){
            decrypted = new byte[16];
            processBlock(data, decrypted, false);
        }else{
            int blockCount = data.length / 16;
            decrypted = new byte[blockCount * 16];
            byte[] block = new byte[16];
            byte[] output = new byte[16];
            int i, j, index;
            // Each block is decrypted alone at the offset it had when it was encrypted, mirroring
            // encryptBytes.
            for(i = 0, index = 0; i < blockCount; i++){
                int startIndex = i * 16;
                for(j = 0; j < 16; j++){
                    block[j] = data[startIndex + j];
                }
                processBlock(block, output, false);
                for(j = 0; j < 16; j++){
                    decrypted[index++] = output[j];
                }
            }
        }

        // Only the trailing padding '*' is removed; a '*' or whitespace of the content stays.
        return new String(decrypted).replaceAll("\\*+$", "");

    }


    public String decryptFromText(String input){

        // The input is Base64-decoded and the bytes are then decrypted; input that decodes to a
        // length not divisible by 16 gives null.
        byte[] inputBytes = input.getBytes();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dest = new DataOutputStream(baos);
        org.bouncycastle.util.encoders.Base64Encoder base64Codec = new org.bouncycastle.util.encoders.Base64Encoder();
        try{ base64Codec.decode(inputBytes, 0, inputBytes.length, dest); }catch(IOException e){ e.printStackTrace(); }
        byte[] baosBytes = baos.toByteArray();

        return (baosBytes == null ? null : decryptBytes(baosBytes));

    }


}
