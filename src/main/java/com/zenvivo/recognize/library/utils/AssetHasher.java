/*
 * Computes MD5 digests of files in the app's assets, either for one file or as a concatenation
 * over a directory's direct entries. dirMd5 builds on fileMd5, which reads the asset in 1024-byte
 * chunks into the digest.
 */
package com.zenvivo.recognize.library.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 文件对比工具类
 */
public class AssetHasher {

    /**
     * 获取assets目录下文件的md5
     *
     * @param filePath  指定的文件路径
     * @param assetMgr asset管理器
     * @return Md 5
     */
    public static String fileMd5(String filePath, AssetManager assetMgr) {
        String value = null;
        if (filePath != null) {
            byte[] data = new byte[1024];
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                InputStream inputStream = assetMgr.open(filePath);
                int size;
                while (true) {
                    size = inputStream.read(data, 0, 1024);
                    if (size == -1) {
                        break;
                    }
                    digest.update(data, 0, size);
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, from a missing algorithm to an asset that cannot be opened, yields
                // null rather than an exception.
                return value;
            }
            BigInteger bi = new BigInteger(1, digest.digest());
            // BigInteger with signum 1 treats the digest as a positive number, and toString(16)
            // drops leading zeros, so a digest whose first byte is 0x0a gives 31 hex characters
            // instead of 32.
            value = bi.toString(16); // 获得md5
        }
        return value;
    }

    /**
     * 获取文件夹下assets中的所有文件的MD5
     *
     * @param filePath 指定的文件路径
     * @param assetMgr asset管理器
     * @return Md 5
     */
    public static String dirMd5(String filePath, AssetManager assetMgr) throws IOException {
        if (filePath == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        String[] names = assetMgr.list(filePath);
        // Only the first level is visited, and entries are hashed in the order list returns them.
        // Entries whose hash is null are skipped, and an empty directory gives an empty string.
        for (String name : names) {
            // 文件夹下所有子文件的MD5
            String temp = fileMd5(filePath + "/" + name, assetMgr);
            if (null != temp) {
                builder.append(temp);
            }
        }
        return builder.toString();
    }
}
