package app.security;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BlobFiles {


    /**
     * Writes to the app's private files directory, replacing any file of the same name. Failures
     * are logged, then rethrown. The stream is closed in the finally block, even when writing fails.
     */
    static void writeFile(Context context, String fileName, byte[] source) throws IOException {
        FileOutputStream out = null;

        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(source);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }finally {
            if (out != null) out.close();
        }
    }

    static boolean fileExists(Context context, String fileName) {
        // Looks in getFilesDir, the same directory openFileOutput writes to.
        return new File(context.getFilesDir(), fileName).exists();
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks. The stream is closed in the finally
     * block, even when reading fails.
     */
    static byte[] readFile(Context context, String fileName) throws IOException {
        FileInputStream in = null;
        ByteArrayOutputStream fileBytes;

        try {
            in = context.openFileInput(fileName);
            fileBytes = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count;

            while ((count = in.read(data)) != -1) {
                fileBytes.write(data, 0, count);
            }
            return fileBytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }finally {
            if (in != null) in.close();
        }
    }
}
