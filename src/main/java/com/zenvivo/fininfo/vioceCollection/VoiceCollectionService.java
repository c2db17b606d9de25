/*
 * Uploads queued recordings in the background. Each intent reads the queue head and converts its
 * raw PCM file to a WAV file under the app's files directory. It then Base64-encodes the WAV bytes
 * and posts them with the read text, the user id and the current task id. The request is
 * asynchronous, so the worker returns before the response arrives, and the success callback later
 * removes the head from the shared queue. Empty input stops the service, while I/O errors are
 * logged and leave the queue unchanged.
 */
package com.zenvivo.fininfo.vioceCollection;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.VoiceCollectionInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.AppUtils;
import com.zenvivo.fininfo.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 后台将录音队列中的录音上传
 */
@Deprecated
public class VoiceCollectionService extends IntentService {

    public VoiceCollectionService() {
        // The name labels IntentService's worker thread, on which intents are handled one at a
        // time.
        super("VoiceCollectionService");
    }

    /**
     * Each intent handles only the queue head. peekInfo does not remove it; removal happens only
     * in the upload success callback, and only while that recording is still the head. A failed
     * upload leaves the same head to be retried on the next intent.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        LogUtil.e("VoiceCollectionService onHandleIntent");
        // 执行一次，获取录音队列的头，对该头录音转换为wav，然后上传
        VoiceCollectionInfo voiceCollectionInfo = VoiceCollectionInfoQueue.getInstance().peekInfo();
        LogUtil.w("VoiceCollectionService 执行一次 -> " + voiceCollectionInfo);
        processInfo(voiceCollectionInfo);
    }

    private void processInfo(VoiceCollectionInfo voiceCollectionInfo) {
        // A missing head, or a head with no file path, means there is nothing to upload.
        if (voiceCollectionInfo == null) {
            stopSelf();
        } else if (TextUtils.isEmpty(voiceCollectionInfo.getFilePath())) {
            stopSelf();
        } else {
            try {
                uploadRecording(voiceCollectionInfo);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.w("VoiceCollectionService Exception -> " + e.getMessage());
            }
        }
    }

    private void uploadRecording(VoiceCollectionInfo voiceCollectionInfo) throws IOException{
        File transferFile = saveAsWav(new File(voiceCollectionInfo.getFilePath()));
        // Sizes are logged in bytes and in whole MiB by integer division, so 3,500,000 bytes logs
        // as 3.
        LogUtil.w("VoiceCollectionService transferFile wav -> " + transferFile.getName() + "  文件大小->  " + transferFile.length() + " 约等于 " + transferFile.length()/1048576);

        // Base64.DEFAULT inserts line breaks, so the posted string is somewhat longer than the 4/3
        // ratio alone gives.
        String AudioStr = Base64.encodeToString(readFileBytes(transferFile), Base64.DEFAULT);
        LogUtil.w("VoiceCollectionService Base64 -> " + AudioStr.length() + " 约等于 " + AudioStr.length()/1048576);
        // 发出请求
        VoiceCollectionManager.VoiceCollectionRequests.uploadAudio(AudioStr, voiceCollectionInfo.getReadContent(), transferFile.getName(),
                UserPrefs.getInstance().getUserId(), VoiceCollectionManager.getInstance().getTaskId(), new Callback<ResponseEntity<String>>() {
                    // Only code 1 counts as success for this upload. Any other code, or a null
                    // body, leaves the recording at the head for the next intent.
                    @Override
                    public void onResponse(Call<ResponseEntity<String>> call, Response<ResponseEntity<String>> response) {
                        // 验证成功码
                        if (response.isSuccessful() && response.body()!=null && response.body().getCode() == 1) {
                            LogUtil.e("getData -> " + response.body().getData());
                            // 仅当队列头仍是本次上传的录音时移除，避免重复上传同一头时误删下一条
                            if (VoiceCollectionInfoQueue.getInstance().peekInfo() == voiceCollectionInfo) {
                                LogUtil.e("移除 -> " + VoiceCollectionInfoQueue.getInstance().pollFilePath());
                            }
                            // 失败
                        } else if (response.body() != null) {
                            LogUtil.e("getCode -> " + response.body().getCode());
                        }
                        if (response.body() != null) {
                            LogUtil.e("getNote -> " + response.body().getNote());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseEntity<String>> call, Throwable t) {
                        LogUtil.e("Throwable -> " + t.getMessage());
                    }
                });
    }


    /**
     * 将pcm的录音文件转换为wav文件
     * */
    private File saveAsWav(File file) throws IOException {
        long now = System.currentTimeMillis();

        // The output name has one-second resolution, so two conversions within the same second
        // write to the same file path.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String date = formatter.format(new Date(now));
        File outFile = new File(getFilesDir().getAbsolutePath()
                + File.separator + "voice/collection", date + ".wav");
        LogUtil.i("startTransfer , file=" + outFile.getAbsolutePath());

        // The header is built from the PCM byte count before any data is copied, and the count is
        // held in an int.
        int pcmSize = (int) file.length();//pcm数据大小
        LogUtil.w("VoiceCollectionService saveToWav -> " + file.length() + " 约等于 " + file.length()/1048576);

        int bufferSize = 24 * 1024;
        byte[] data = new byte[bufferSize];
        RandomAccessFile in = new RandomAccessFile(file, "rw");
        RandomAccessFile out = new RandomAccessFile(outFile, "rw");
        byte[] wavHeader = AppUtils.buildWavHeader(pcmSize);
        out.write(wavHeader);//先写头部
        int len = -1;
        // Data is copied in 24 KiB chunks. Each chunk is trimmed to the bytes actually read, so
        // the final partial read adds no padding.
        while ((len = in.read(data)) != -1) {
            byte[] realData = new byte[len];
            System.arraycopy(data, 0, realData, 0, len);
            out.write(realData);
        }
        in.close();
        out.close();

        return outFile;
    }

    /**
     * 读取文件为字节数组
     */
    private byte[] readFileBytes(File file) throws IOException {
        // The buffer is sized to the whole file, so the returned array has exactly the file's
        // length.
        byte[] fileBytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        int iByteLength = -1;
        while (in.available() > 0) {
            iByteLength = in.read(fileBytes, 0, fileBytes.length);
            LogUtil.i("length , file=" + iByteLength);
        }
        in.close();

        return fileBytes;
    }
}
