/*
 * Encrypts strings with AES one 16-byte block at a time, with each block processed independently,
 * and decrypts them back. encrypt pads the text's bytes with '*' to a multiple of 16 and passes
 * each block through processBlock. decryptToString reverses this and strips the trailing '*'
 * characters. The key is kept from construction, and a new engine is built for every block.
 */
package d.b.a.c.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import app.codec.bytes.ImmutableBytes;

public class AesEcbCipher {
    private ImmutableBytes key = null;

    public AesEcbCipher(byte[] key) {
        this.key = new ImmutableBytes(key);
    }

    private void processBlock(byte[] input16bytes, byte[] output16bytes, boolean forEncryption) {
        // A fresh engine per block means no state carries between blocks or between calls.
        BlockCipher blockCipher = new AESEngine();
        try {
            blockCipher.init(forEncryption, this.key);
        } catch (IllegalArgumentException e) {
        }
        blockCipher.processBlock(input16bytes, 0, output16bytes, 0);
        blockCipher.reset();
    }

    public String decryptToString(byte[] input16bytes) {
        byte[] block = new byte[16];
        byte[] blockOut;
        byte[] blockToDecrypt = new byte[16];

        // Input that is not a whole number of blocks yields null, and an empty array yields an
        // empty string.
        if (input16bytes.length % 16 != 0)
            return null;
        if (input16bytes.length == 16)
        {
            blockOut = new byte[16];
            processBlock(input16bytes, blockOut,false);
        } else
        {
            blockOut = new byte[(input16bytes.length / 16) * 16];

            int numBlocks = input16bytes.length / 16;
            // block and blockToDecrypt are reused for each block, so each result is copied out
            // before the next pass overwrites them.
            for (int x = 0; x < numBlocks; x++)
            {
                int offset = x * 16;
                for (int y = 0; y < 16; y++) {
                    blockToDecrypt[y] = input16bytes[offset + y];
                }
                processBlock(blockToDecrypt, block,false);
                for (int y = 0; y < 16; y++) {
                    blockOut[offset + y] = block[y];
                }
            }
        }
        // The '*' padding added on encryption is cut away
        return new String(blockOut).replaceAll("\\*+$", "");
    }

    /**
     * Bytes come from the platform default charset, and decryptToString decodes with the same
     * default, so both ends must share it. Text that itself ends in '*' loses those characters
     * when decrypted.
     */
    public byte[] encrypt(String input) {
        byte[] inputBytes;
        byte[] block = null;
        // A 16-byte input is encrypted as it is, with no padding.
        if (input.getBytes().length == 16) {
            inputBytes = new byte[16];
            processBlock(input.getBytes(), inputBytes,true);
        } else{
            // Pad with '*' to a whole number of 16-byte blocks, then encrypt block by block
            while (input.getBytes().length % 16 != 0) {
                input = input + "*";
            }
            // For example, a 20-byte string gets twelve '*' to reach 32 bytes and becomes two
            // encrypted blocks. Empty input needs no padding and returns an empty array.
            byte[] bytes = input.getBytes();
            inputBytes = new byte[bytes.length];
            int i = 0;
            for (int x = 0; x < inputBytes.length / 16; x++) {
                block = new byte[16];
                byte[] part = java.util.Arrays.copyOfRange(bytes, x * 16, (x + 1) * 16);
                processBlock(part, block,true);
                for (int y = 0; y < 16; y++) {
                    inputBytes[i] = block[y];
                    i++;
                }
            }
        }
        return inputBytes;
    }
}
