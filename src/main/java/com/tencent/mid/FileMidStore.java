/*
 * Keeps one MID record as the first line of a text file in a fixed directory on external storage,
 * and implements MidStore's availability check, read and write. isAvailable needs the
 * write-external-storage permission and mounted media. readMid and writeMid both lock on this
 * store object, so its own reads and writes never overlap. Failures in either are logged and
 * swallowed: a failed read returns null, and a failed write just returns.
 */
package com.tencent.mid;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

// the MID record in a file on external storage, shared by the apps of the device
final class FileMidStore extends MidStore {
    private static final String DIR = "Tencent/mid";
    private static final String FILE = "mid.txt";

    public FileMidStore(Context context) {
        super(context);
    }

    @Override
    protected final boolean isAvailable() {
        // Both checks must pass, so storage mounted read-only reports unavailable even when the
        // permission is held.
        return MidUtils.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final String readMid() {
        synchronized (this) {
            Log.i("MID", "read mid from file");
            File file = new File(Environment.getExternalStorageDirectory(), DIR + "/" + FILE);
            try {
                List<String> lines = FileUtils.readLines(file);
                // Only the first line is the record. An empty file reads as null, the same as a
                // read that throws.
                return lines.isEmpty() ? null : lines.get(0);
            } catch (IOException e) {
                Log.w("MID", e);
                return null;
            }
        }
    }

    @Override
    protected final void writeMid(String str) {
        synchronized (this) {
            Log.i("MID", "write mid to file");
            // The directory is ensured first so FileWriter can open the file inside it. FileWriter
            // replaces any earlier content instead of appending.
            File dir = FileUtils.ensureDir(new File(Environment.getExternalStorageDirectory(), DIR).getAbsolutePath());
            try (FileWriter writer = new FileWriter(new File(dir, FILE))) {
                writer.write(str);
            } catch (IOException e) {
                Log.w("MID", e);
            }
        }
    }
}
