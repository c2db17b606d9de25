/*
 * Makes sure the assets' model folder is copied to storage. init reads the saved path and MD5 from
 * preferences. On a background thread, it starts AssetCopier when no path is saved, when the
 * folder's current MD5 differs from the saved one, or when hashing fails. ModelManager passes
 * itself as the CopyCallback. saveConfigPath stores the path and then, on another background
 * thread, the folder's MD5.
 */
package com.zenvivo.recognize.library.wakeup;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivo.recognize.library.utils.AssetCopier;
import com.zenvivo.recognize.library.utils.AssetHasher;
import com.zenvivo.recognize.library.utils.ConfigPrefs;
import com.zenvivo.recognize.library.utils.Logger;

import java.io.IOException;
import java.util.concurrent.Executors;

/**
 * 模型管理器
 */
public class ModelManager implements CopyCallback {

    private static ModelManager instance;
    private Context context;

    private ModelManager() {
    }

    /**
     * Created lazily once, under the class lock.
     */
    public static ModelManager getInstance() {
        if (instance == null) {
            synchronized (ModelManager.class) {
                if (instance == null) {
                    instance = new ModelManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        Logger.error("Model init");
        // saveConfigPath reads this context, so init must run before it.
        this.context = context;
        String configPath = ConfigPrefs.getConfigPath(context);
        String configFileMd5 = ConfigPrefs.getConfigFileMd5(context);

        // Each call creates a new single-thread executor, so the hash and the copy never block the
        // caller.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(configPath)) {
                    AssetCopier.start("model", context, ModelManager.this);
                } else {
                    try {
                        String newModelMd5 = AssetHasher.dirMd5("model", context.getAssets());
                        Logger.error("newModelMd5 -> " + newModelMd5);
                        Logger.error("path -> " + configPath);
                        Logger.error("fileMd5 -> " + configFileMd5);
                        // Any mismatch triggers a full copy, including a missing saved MD5, since
                        // equals returns false for null.
                        if (!newModelMd5.equals(configFileMd5)) {
                            AssetCopier.start("model", context, ModelManager.this);
                        } else {
                            Logger.error("MD5 一致无需重新拷贝");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A hashing failure falls back to copying.
                        AssetCopier.start("model", context, ModelManager.this);
                    }
                }
            }
        });
    }

    @Override
    public void saveConfigPath(String path) {
        // Stored in the sp_hx_recognize_library preferences under config_path.
        ConfigPrefs.putPref(this.context, "sp_hx_recognize_library", "config_path", path);
        // 计算新模型的MD5并保存配置
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String newModelMd5 = AssetHasher.dirMd5("model", ModelManager.this.context.getAssets());
                    ConfigPrefs.putPref(ModelManager.this.context, "sp_hx_recognize_library", "config_file_md5", newModelMd5);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        Logger.error("onCopyComplete");
    }

    @Override
    public void log(String msg) {
        Logger.error(msg);
    }
}
