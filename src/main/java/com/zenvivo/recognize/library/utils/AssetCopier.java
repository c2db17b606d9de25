/*
 * Copies an asset file, or a whole asset directory tree, into the app's external files directory
 * under the same relative path. start stores the context, asset manager and callback in static
 * fields that copyDir, copyFile and logException all read, so start must set them before any copy
 * runs. copyDir walks directories recursively and hands each file to copyFile. Failures are not
 * thrown; they are reported through the callback's log.
 */
package com.zenvivo.recognize.library.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenvivo.recognize.library.wakeup.CopyCallback;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    private static Context context;
    private static AssetManager assetManager;
    private static CopyCallback listener;

    /**
     * 拷贝操作
     *
     * @param assetPath【IN, String】待拷贝的文件在assets的完整路径
     * @param context【IN,OUT】context
     */
    public static void start(String assetPath,
                             Context context,
                             CopyCallback listener) {
        // The application context is stored, so the static field does not keep hold of the context
        // the caller passed in.
        AssetCopier.context = context.getApplicationContext();
        AssetCopier.assetManager = AssetCopier.context.getAssets();
        AssetCopier.listener = listener;
        AssetCopier.copyDir(assetPath);
    }

    /**
     * Copy dir.
     *
     * @param assetPath Asset path
     */
    private static void copyDir(String assetPath) {
        try {
            String[] subFiles = assetManager.list(assetPath);
            // An empty listing is taken to mean a file, so an empty asset directory is also passed
            // to copyFile.
            if (subFiles.length == 0) { // 为文件
                copyFile(assetPath);
            } else {  //文件夹，则先创建文件夹，再继续深挖一层
                String format = "%s%s%s";
                String dirPath = String.format(format, context.getExternalFilesDir(null), File.separator, assetPath); //在外部files目录下创建相应文件目录
                File dir = new File(dirPath);
                if (!dir.exists()) { //如果没有创建
                    // mkdirs also creates the missing parents of a nested asset directory.
                    dir.mkdirs(); //在指定目录内创建文件夹
                }
                for (String subFilePath : subFiles) { //对文件夹中的文件进行遍历
                    copyDir(assetPath + "/" + subFilePath);
                }

                // This runs after the children are copied. For "model" holding "sub/b.bin", the
                // callback first gets "<files>/model/sub/" and then "<files>/model/", so the
                // outermost directory is reported last.
                listener.saveConfigPath(dirPath + File.separator);
            }
        } catch (IOException e) {
            logException(e);
        }
    }

    /**
     * Copy file.
     *
     * @param assetPath Asset path
     */
    private static void copyFile(String assetPath) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = assetManager.open(assetPath);
            String format = "%s%s%s";
            // 为每个文件创建路径
            String myPath = String.format(format, context.getExternalFilesDir(null), File.separator, assetPath);
            File file = new File(myPath); // 根据路径找文件
            os = new FileOutputStream(file);
            byte[] bytes = new byte[1024];
            int readLen;
            // read returns -1 at the end of the stream, and each pass writes only the readLen
            // bytes actually filled, so the last partial chunk is not padded.
            while ((readLen = is.read(bytes)) != -1) {
                os.write(bytes, 0, readLen);
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            try {
                closeQuietly(is);
                closeQuietly(os);
            } catch (IOException e) {
                logException(e);
            }

        }
    }

    /**
     * Close quietly.
     *
     * @param closeable Closeable
     * @throws IOException Io Exception
     */
    private static void closeQuietly(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Log exception.
     *
     * @param e Exception
     */
    private static void logException(Exception e) {
        e.printStackTrace();
        // Every caught failure reaches the callback with the same fixed message; the exception
        // detail goes only to the stack trace.
        listener.log("未知错误");
    }
}
