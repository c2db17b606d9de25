package com.zenvivo.fininfo.vioceCollection;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenvivo.fininfo.model.entities.ReadContents;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.VoiceCollectionProgress;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.LogUtil;
import com.zenvivo.fininfo.vioceCollection.audio.AudioMessageSender;
import com.zenvivo.fininfo.view.DecibelCheckActivity;
import com.zenvivo.fininfo.view.VoiceCollectionFinishActivity;
import com.zenvivo.fininfo.view.VoiceCollectionHelpActivity;
import com.zenvivo.fininfo.view.VoiceCollectionProgressHintActivity;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 声音定制流程管理者
 */
public class VoiceCollectionManager {
    /**
     * One shared instance holds the whole collection flow state: texts, ids, task id, progress and
     * the first-entry flag.
     */
    private static VoiceCollectionManager instance;
    // 所要读取的所有文本
    private String[] readTexts;
    // 文本id
    private int[] textIds;
    // 一共需要读取的文本数量
    private int totalCount = -1;
    // 当前上传任务ID
    private String taskId = UUID.randomUUID().toString();
    // 声音定制进度信息
    private VoiceCollectionProgress progress;
    // 首次进入声音定制（跳转到VoiceCollectionHelpActivity）时为true
    private boolean fromFirstVc = false;



    private VoiceCollectionManager() {
        AudioMessageSender.setTaskId(taskId);
    }

    public static VoiceCollectionManager getInstance() {
        if (instance == null) {
            synchronized (VoiceCollectionManager.class) {
                if (instance == null) {
                    instance = new VoiceCollectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取要读的文本
     * @param index 读的第几段
     * @return String 朗读的文本
     * */
    public String getReadText(int index) {
        // totalCount of -1 means no contents are loaded yet. The getters return placeholders
        // instead of touching the null arrays.
        if (totalCount == -1) {
            return "获取朗读内容失败";
        }
        // index must be in 0..totalCount-1. Slots beyond the supplied list stay null.
        return readTexts[index];
    }

    /**
     * 获取textId
     * @param index 读的第几段
     * @return int 文本Id
     * */
    public int getTextId(int index) {
        if (totalCount != -1) {
            // Slots beyond the supplied list stay 0. -1 is returned only when nothing is loaded.
            return textIds[index];
        }
        return -1;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Arrays are sized by totalCount, not by the list size. A list longer than totalCount throws
     * ArrayIndexOutOfBoundsException, and a shorter one leaves null/0 tails.
     */
    public void setReadContents(int totalCount, List<ReadContents.ResultBean> readCont) {
        this.totalCount = totalCount;
        readTexts = new String[this.totalCount];
        textIds = new int[this.totalCount];

        for (int i = 0; i < readCont.size(); i++) {
            readTexts[i] = readCont.get(i).getAudioText();
            textIds[i] = readCont.get(i).getTextId();
        }
        LogUtil.e(Arrays.toString(readTexts));
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Used when resuming, so uploads continue under the server's existing task.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
        AudioMessageSender.setTaskId(taskId);
    }

    // 重新生成任务ID
    public void refreshTaskId() {
        // A fresh random id marks a new session. It is called before starting from the help or
        // decibel check screen.
        taskId = UUID.randomUUID().toString();
        AudioMessageSender.setTaskId(taskId);
        LogUtil.e("changeCurrTaskId -> " + taskId);
    }

    public VoiceCollectionProgress getProgress() {
        return progress;
    }

    public void setProgress(VoiceCollectionProgress progress) {
        this.progress = progress;
    }

    public void setProgressItems(List<VoiceCollectionProgress.ItemText> voiceCollectionProgressTextList, int totalCount) {
        this.totalCount = totalCount;
        readTexts = new String[this.totalCount];
        textIds = new int[this.totalCount];

        for (int i = 0; i < voiceCollectionProgressTextList.size(); i++) {
            readTexts[i] = voiceCollectionProgressTextList.get(i).getAudioText();
            textIds[i] = voiceCollectionProgressTextList.get(i).getTextId();
        }
        LogUtil.e(Arrays.toString(readTexts));
    }

    /**
     * @param textId 新的文本id，用于替换第i个id
     * @param audioText 新的文本
     * @param i 需要更新第i的文本与文本id
     * */
    public void updateReadText(int textId, String audioText, int i) {
        LogUtil.e("before -> " + Arrays.toString(textIds));
        // There is no bounds or load check: the arrays must already be set, and i must be below
        // totalCount.
        textIds[i] = textId;
        readTexts[i] = audioText;
        LogUtil.e("after -> " + Arrays.toString(textIds));
    }

    public boolean isFromFirstVc() {
        return fromFirstVc;
    }

    public void setFromFirstVc(boolean fromFirstVc) {
        this.fromFirstVc = fromFirstVc;
    }

    public static class VoiceCollectionRequests {
        /**
         * @param audioStr 录制的音频
         * @param txtStr 朗读的文本内容
         * @param fileName 音频名称
         * @param userId 用户id
         * @param taskId 上传任务
         * */
        @Deprecated
        public static void uploadAudio(String audioStr, String txtStr, String fileName, String userId, String taskId, Callback<ResponseEntity<String>> callback) {
            // Every request builds a service against the same base URL.
            ApiFactory.createService("http://voice.example:6080/", VoiceCollectionApi.class).postAudioFile(audioStr, txtStr, fileName, userId, taskId).enqueue(callback);
            LogUtil.e("requestUploadFile taskId -> " + taskId);
        }

        /**
         * @param audioName 音频名称
         * @param userId 用户id
         * @param taskId 上传任务
         * */
        public static void renameAudio(String audioName, String userId, String taskId, Callback<ResponseEntity<String>> callback) {
            ApiFactory.createService("http://voice.example:6080/", VoiceCollectionApi.class).putAudioName(audioName, userId, taskId).enqueue(callback);
            LogUtil.e("uploadFile userId -> " + userId);
            LogUtil.e("uploadFile taskId -> " + taskId);
        }

        /**
         * 获取朗读的所有文本内容
         * @param callback
         * */
        public static void requestReadContents(Callback<ResponseEntity<ReadContents>> callback){
            // The task id is read at call time, so refresh or set it before requesting contents.
            ApiFactory.createService("http://voice.example:6080/", VoiceCollectionApi.class).getReadContents(
                    UserPrefs.getInstance().getUserId(), VoiceCollectionManager.getInstance().getTaskId()).enqueue(callback);
            LogUtil.e("requestReadContents");
        }

        /**
         * 获取跳过的文本内容
         * @param userId 用户id
         * @param callback
         * */
        public static void skipReadContent(String userId, Callback<ResponseEntity<ReadContents.ResultBean>> callback) {
            ApiFactory.createService("http://voice.example:6080/", VoiceCollectionApi.class).getSkipContent(userId).enqueue(callback);
            LogUtil.e("requestSkipCurrReadContent");
        }



        /**
         * 获取声音定制的进度信息
         * @param callback
         * */
        private static void requestProgress(String userId,Callback<ResponseEntity<VoiceCollectionProgress>> callback){
            ApiFactory.createService("http://voice.example:6080/", VoiceCollectionApi.class).getProgress(userId).enqueue(callback);
            LogUtil.e("requestCheckVoiceCollectionProgress");
        }

        /**
         * 进入声音定制，判断从哪个页面开始
         * @param context
         * */
        public static void checkProgress(Context context) {
            // The dialog is dismissed in both onResponse and onFailure.
            SpeechProgressDialog speechProgressDialog = new SpeechProgressDialog(context);
            speechProgressDialog.showCustomVoiceFetching();

            requestProgress(UserPrefs.getInstance().getUserId(), new Callback<ResponseEntity<VoiceCollectionProgress>>() {
                @Override
                public void onResponse(Call<ResponseEntity<VoiceCollectionProgress>> call, Response<ResponseEntity<VoiceCollectionProgress>> response) {

                    if (response.isSuccessful()) {
                        // A successful response with no body dismisses the dialog with no toast
                        // and no navigation.
                        if (response.body()!=null) {
                            VoiceCollectionProgress progress = response.body().getData();
                            VoiceCollectionManager.getInstance().setProgress(progress);
                            dispatchProgress(progress);
                        }
                    // 服务器请求失败
                    } else {
                        // The application context keeps the toast independent of the caller's
                        // lifecycle.
                        Toast.makeText(context.getApplicationContext(), "声音定制进度查询失败，稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    // 关闭对话框
                    speechProgressDialog.dismiss();
                }

                /**
                 * 根据声音定制进度进行跳转
                 * @param progress
                 * */
                private void dispatchProgress(VoiceCollectionProgress progress) {
                    if (progress == null) {
                        LogUtil.e("进度信息无数据");
                        Toast.makeText(context.getApplicationContext(), "声音定制进度查询失败，稍后再试", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 从没做过声音定制
                    if (progress.getMadeCount() == 0) {

                        // 没有进行中的定制，从头开始
                        if (progress.getProcess() == null) {
                            // A first-time user with no unfinished task gets a new task id, is
                            // flagged as first entry, and goes to the help screen.
                            VoiceCollectionManager.getInstance().refreshTaskId();
                            VoiceCollectionManager.getInstance().setFromFirstVc(true);
                            LogUtil.e("VoiceCollection.getInstance().setFromFirstVC(true);");
                            launchActivity(context, VoiceCollectionHelpActivity.class);
                        }
                        // 打断之前的声音定制
                        else {
                            resumeProcess(progress);
                        }
                    }
                    else {

                        // hasMade 1 starts a new task at the decibel check. Otherwise, with no
                        // process, nothing is launched.
                        if (progress.getHasMade() == 1) {
                            VoiceCollectionManager.getInstance().refreshTaskId();
                            launchActivity(context, DecibelCheckActivity.class);
                        }
                        else {
                            // 之前定制到一半了断开
                            if (progress.getProcess() != null) {
                                resumeProcess(progress);
                            }
                        }
                    }
                }

                /**
                 * 根据上一次的进度跳转需要进入的页面
                 * @param progress
                 * */
                private void resumeProcess(VoiceCollectionProgress progress) {
                    // Callers pass this only when getProcess() is non-null.
                    VoiceCollectionProgress.ProcessInfo process = progress.getProcess();
                    // 设置当前任务ID
                    VoiceCollectionManager.getInstance().setTaskId(process.getTaskId());
                    // 设置所有朗读文本
                    VoiceCollectionManager.getInstance().setProgressItems(progress.getText(), process.getTotalNumber());

                    // Made index 0 goes to the decibel check, equal to the total goes to finish,
                    // and anything between goes to the hint page; e.g. 4 of 10 shows the progress
                    // hint.
                    if (process.getMadeIndex() == 0) {
                        launchActivity(context, DecibelCheckActivity.class);
                    } else {
                        if (process.getMadeIndex() == process.getTotalNumber()) {
                            launchActivity(context, VoiceCollectionFinishActivity.class);
                        } else {
                            launchActivity(context, VoiceCollectionProgressHintActivity.class);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseEntity<VoiceCollectionProgress>> call, Throwable t) {
                    Toast.makeText(context.getApplicationContext(), "声音定制进度查询失败，稍后再试", Toast.LENGTH_SHORT).show();
                    LogUtil.d("onFailure VoiceCollectionActivity");
                    speechProgressDialog.dismiss();
                }

                private void launchActivity(Context context, Class clazz) {
                    Intent intent = new Intent(context, clazz);
                    // Required because context may not be an Activity, e.g. the application
                    // context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

            });
        }
    }

}
