package com.renletro.log;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Appends log items to text files in the log folder on external storage, one line per item with
 * the fields separated by " | ".
 */
public class LogWriter {
    private static File dir;

    /** Makes the log folder; write does the same when it has not been done. */
    public static synchronized void init() {
        dir = new File(Environment.getExternalStorageDirectory(), "renletro/log");
        // On failure dir stays null, so every write calls init again until the folder can be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = null;
        }
    }

    public static synchronized void write(LogItem item) {
        if (dir == null) {
            init();
        }
        if (dir == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < item.fields.length; i++) {
            if (i > 0) {
                line.append(" | ");
            }
            line.append(item.fields[i]);
        }
        // Opened in append mode, one file per fileName: "sdk_log" goes to
        // renletro/log/sdk_log.txt.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, item.fileName + ".txt"), true),
                StandardCharsets.UTF_8)) {
            w.write(line.append('\n').toString());
        } catch (IOException e) {
            // An IO error loses only this line and does not reach the caller.
            e.printStackTrace();
        }
    }
}
