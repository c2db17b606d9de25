/*
 * Helpers for local files: ensureDir creates a directory together with any missing ancestors, and
 * readLines returns every line of a text file as a list, trimmed of surrounding whitespace.
 */
package com.tencent.mid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class FileUtils {
    /**
     * Recurses upward so each missing parent is created before its child; the File is returned
     * whether or not mkdir succeeded.
     */
    static File ensureDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            if (!dir.getParentFile().exists()) {
                ensureDir(dir.getParentFile().getAbsolutePath());
            }
            dir.mkdir();
        }
        return dir;
    }

    static List<String> readLines(File file) throws IOException {
        FileReader reader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(reader);
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // Trimming drops leading and trailing blanks on every line; an empty file gives an
            // empty list.
            lines.add(line.trim());
        }
        reader.close();
        bufferedReader.close();
        return lines;
    }
}
