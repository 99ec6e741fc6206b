/*
 * Writes len bytes of data, starting at off, into a named file under the app's files directory,
 * either replacing the file or appending to it. The stream is closed even when the write throws,
 * and any IOException reaches the caller.
 */
package com.brilavex.fingerJar;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes into the app's files folder.
 */
public class Files {
    private Context mContext;

    public Files(Context context) {
        this.mContext = context;
    }

    public void WriteByteToFile(String name, byte[] data, int off, int len, boolean append)
            throws IOException {
        FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name), append);
        try {
            out.write(data, off, len);
        } finally {
            out.close();
        }
    }
}
