/*
 * Lists the voice store and lets the user pick, inspect, delete, share or re-photograph voices.
 * loadVoiceList fetches the user's own, collected and default voices, tags them with voiceType 1,
 * 0 and 2, and hands them to VoiceStoreAdapter. It runs from onCreate, again from every onResume,
 * and after each delete. A row tap either saves the voice as the selected one and closes (when
 * started with autoFinish) or opens VoiceDetailActivity after a login check. A long-press asks to
 * delete. An avatar tap starts a pick-and-crop flow: the chosen image is decoded, Base64-encoded
 * and uploaded, and the returned path is written back to the row at selectedPosition.
 */
package com.zenvivo.fininfo.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.adapter.OnItemClickListener;
import com.zenvivo.fininfo.adapter.VoiceStoreAdapter;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.AppUtils;
import com.zenvivo.fininfo.utils.AudioInfoUtils;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.DialogHelper;
import com.zenvivo.fininfo.utils.VoiceShareHelper;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;
import com.zenvivo.fininfo.view.fragment.dialog.CommonHintDialog;
import com.zenvivo.fininfo.view.fragment.dialog.SelectPhotoDialog;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;
import com.zenvivo.synthesize.library.SynthesizeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class VoiceStoreActivity extends BaseAppCompatActivity {

    private static final String TAG = VoiceStoreActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private VoiceStoreAdapter voiceAdapter;
    private SynthesizeManager audioPlayer;
    private SpeechProgressDialog loadingDialog;
    private FindAudioListResponse.AudioInfo currentVoice;
    /**
     * Adapter index of the row whose avatar is being replaced. choosePhoto sets it; uploadPhoto
     * reads it both when sending and in the success callback.
     */
    private int selectedPosition;

    /**
     * The file the picker is asked to write its cropped image to; onActivityResult reads it back.
     */
    private Uri photoUri;
    /**
     * The output file of the fallback crop step, read once REQUEST_CROP_PHOTO returns.
     */
    private Uri cropUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_store);
        // onDestroy hands this voice's engine name, or that of the one picked, to the player.
        currentVoice = UserPrefs.getInstance().getSelectedVoice();
        // Defaults to false, so a launch without the extra opens voice details on tap.
        autoFinish = getIntent().getBooleanExtra(KEY_AUTO_FINISH, false);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        voiceAdapter = new VoiceStoreAdapter(this);
        voiceAdapter.setSelectedAudio(currentVoice);
        // action is the view id of the control tapped inside a row, and position is that row's
        // adapter index.
        voiceAdapter.setItemActionListener(new VoiceStoreAdapter.ItemActionListener() {
            @Override
            public void onItemAction(int action, final int position) {
                if (action == R.id.imvVoiceAvatar) {
                    SelectPhotoDialog dialog = SelectPhotoDialog.newInstance();
                    dialog.setListener(new SelectPhotoDialog.AlbumSelectListener() {
                        @Override
                        public void onAlbumSelected(View photoContainer) {
                            VoiceStoreActivity.this.choosePhoto(position);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "");

                } else if (action == R.id.btnCreateMyVoice) {
                    // Creating a voice requires login; when logged in, VoiceCollectionManager
                    // decides the next step from the stored progress.
                    if (UserPrefs.getInstance().isLogin()) {
                        VoiceCollectionManager.VoiceCollectionRequests.checkProgress(activity);
                    } else {
                        DialogHelper.showLoginDialog(getSupportFragmentManager(), "声音定制需要先登录账号");
                    }

                } else if (action == R.id.tvShareVoice) {
                    VoiceShareHelper.shareVoiceDefault(activity, voiceAdapter.getAudioAt(position).getEngineName());
                }
            }
        });
        // With autoFinish, a tap saves the voice as the selected one and closes without a login
        // check; otherwise details need login.
        voiceAdapter.setClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (autoFinish) {
                    currentVoice = voiceAdapter.getAudioAt(position);
                    UserPrefs.getInstance().saveSelectedVoice(currentVoice);
                    finish();
                } else if (UserPrefs.getInstance().isLogin()) {
                    FindAudioListResponse.AudioInfo audioInfo = voiceAdapter.getAudioAt(position);
                    VoiceDetailActivity.start(activity, audioInfo);
                    reportVoiceAccess(audioInfo);
                } else {
                    DialogHelper.showLoginDialog(getSupportFragmentManager(), "查看声音详情需要先登录账号");
                }
            }

            // The voiceType values come from loadVoiceList: 0 collected, 1 the user's own, 2
            // default. Any other value reports nothing.
            private void reportVoiceAccess(FindAudioListResponse.AudioInfo audioInfo) {
                switch (audioInfo.getVoiceType()) {
                    case 0:
                        CbasReporter.reportEvent("xx_voicestore.voice_share", startTime, audioInfo.getEngineName());
                        break;
                    case 1:
                        CbasReporter.reportEvent("xx_voicestore.voice_me", startTime, audioInfo.getEngineName());
                        break;
                    case 2:
                        CbasReporter.reportEvent("xx_voicestore.voice_default", startTime, audioInfo.getEngineName());
                        break;
                }
            }

            @Override
            public void onItemLongClick(final int position) {
                final FindAudioListResponse.AudioInfo audioInfo = voiceAdapter.getAudioAt(position);
                showDeleteConfirm(audioInfo);
            }
        });
        recyclerView.addItemDecoration(new DividerDecoration(
                getResources().getDrawable(R.drawable.voice_store_divider_shape)));
        recyclerView.setAdapter(voiceAdapter);

        // Both objects must exist before loadVoiceList, which shows this dialog right away.
        loadingDialog = new SpeechProgressDialog(this);
        audioPlayer = new SynthesizeManager(activity);
        loadVoiceList();
        CbasReporter.reportSimpleEvent("xx_me.voicestore", startTime);
    }

    private void showDeleteConfirm(final FindAudioListResponse.AudioInfo audioInfo) {
        final CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent("删除该声音将不可恢复")
                .setRightButtonText("删除")
                .build();
        dialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String actionTag, String data) {
                deleteVoice(audioInfo);
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * On success the list is reloaded so the deleted voice drops out; on error the server's note
     * is shown.
     */
    private void deleteVoice(final FindAudioListResponse.AudioInfo audioInfo) {
        CbasReporter.reportEvent("xx_voicestore.deletevoice", startTime, audioInfo.getEngineName());

        //声音文件类型（1用户录制声音，其余为0）
        int type;
        // voiceType is assigned in loadVoiceList, so only rows from the user list send 1.
        if (audioInfo.getVoiceType() == 1) {
            type = 1;
        } else {
            type = 0;
        }
        ApiFactory.getAppApi().deleteAudioModel(audioInfo.getEngineName(), UserPrefs.getInstance().getUserId(), type)
                .enqueue(new ApiCallback<String>() {
                    @Override
                    public void onSuccess(ResponseEntity<String> entity) {
                        showToast("删除成功");
                        loadVoiceList();
                    }

                    @Override
                    public void onError(int error_code, String message, ResponseEntity<String> entity) {
                        showToast(entity.getNote());
                    }
                });
    }


    /**
     * The intent key shared by start() and onCreate.
     */
    private static final String KEY_AUTO_FINISH = "KEY_AUTO_FINISH";
    private boolean autoFinish;

    /**
     * Takes a View so it can serve as a click handler; it opens the login screen.
     */
    public void findMyVoice(View v) {
        navigateTo(LoginActivity.class);
    }


    public static void start(Context context, boolean autoFinish) {
        Intent intent = new Intent(context, VoiceStoreActivity.class);
        intent.putExtra(KEY_AUTO_FINISH, autoFinish);
        context.startActivity(intent);
    }


    /**
     * Builds a target file in the app's external pictures folder named after the current time in
     * milliseconds, such as ".../1700000000000.jpg". The extras ask the picker to crop to a 1:1
     * square scaled to 600x600 and to write a JPEG to photoUri instead of returning the bitmap in
     * the result intent.
     */
    private void choosePhoto(int position) {
        selectedPosition = position;

        String filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        Log.d(TAG, "choosePhoto: filesPath = " + filePath);
        photoUri = Uri.fromFile(new File(filePath));
        Log.d(TAG, "choosePhoto: fileUri = " + photoUri);

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }


    /**
     * Tell onActivityResult which stage returned: the pick with crop, or the separate crop.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 1000;
    private static final int REQUEST_CROP_PHOTO = 2000;

    /**
     * Results other than RESULT_OK are ignored. In the crop stage, a missing output file is only
     * logged and nothing is uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_PHOTO) {
                try {
                    uploadPhoto(BitmapFactory.decodeStream(getContentResolver().openInputStream(photoUri)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // The picker did not write the cropped file, so crop the picked image separately
                    cropPhoto(data.getData());
                }
            } else if (requestCode == REQUEST_CROP_PHOTO) {
                try {
                    uploadPhoto(BitmapFactory.decodeStream(getContentResolver().openInputStream(cropUri)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses a fresh time-stamped output file and the same 1:1, 600x600 JPEG extras as choosePhoto,
     * this time given to the system crop action.
     */
    private void cropPhoto(Uri uri) {
        cropUri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    /**
     * Compresses the image as JPEG at quality 80 and Base64-encodes it with DEFAULT flags, which
     * wrap the output in lines. The row's engine name is sent as the voice id. The bitmap is
     * recycled only after its bytes are captured. On success, the server's returned path becomes
     * the row's photo path and the list is redrawn.
     */
    private void uploadPhoto(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] bytes = Base64.encode(stream.toByteArray(), Base64.DEFAULT);
        Log.d(TAG, "uploadImage: length = " + bytes.length);
        String data = new String(bytes);
        FindAudioListResponse.AudioInfo item = voiceAdapter.getAudioAt(selectedPosition);
        String voiceId = item.getEngineName();
        bitmap.recycle();
        ApiFactory.getAppApi()
                .uploadAudioImage(UserPrefs.getInstance().getUserId(), voiceId, data)
                .enqueue(new ApiCallback<String>() {
                    @Override
                    public void onSuccess(ResponseEntity<String> entity) {
                        FindAudioListResponse.AudioInfo audioInfo = voiceAdapter.getAudioAt(selectedPosition);
                        audioInfo.setPhotoPath(entity.getData());
                        voiceAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int error_code, String message, ResponseEntity<String> entity) {
                        showToast(message);
                    }
                });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Speech stops whenever the activity leaves the foreground.
        audioPlayer.stop();
    }

    /**
     * The loading dialog stays up until the request succeeds or fails.
     */
    private void loadVoiceList() {
        loadingDialog.showImportMessage("请稍等");
        ApiFactory.getAppApi().getAudioList(UserPrefs.getInstance().getUserId())
                .enqueue(new ApiCallback<FindAudioListResponse>() {
                    @Override
                    public void onSuccess(ResponseEntity<FindAudioListResponse> entity) {
                        FindAudioListResponse data = entity.getData();
                        // A null user list skips setUserList, so the adapter keeps whatever user
                        // list it already had.
                        if (data.getUserList() != null) {
                            for (FindAudioListResponse.AudioInfo audioInfo : data.getUserList()) {
                                audioInfo.setVoiceType(1);
                            }
                            voiceAdapter.setUserList(data.getUserList());
                            AudioInfoUtils.saveUnfinishedAudios(data.getUserList());
                        }
                        // Collected voices come first, then defaults; the adapter's default list
                        // holds both groups.
                        List<FindAudioListResponse.AudioInfo> list = new ArrayList<>();
                        if (data.getCollectionList() != null) {
                            for (FindAudioListResponse.AudioInfo audioInfo : data.getCollectionList()) {
                                audioInfo.setVoiceType(0);
                            }
                            list.addAll(data.getCollectionList());
                        }
                        if (data.getDefaultList() != null) {
                            for (FindAudioListResponse.AudioInfo audioInfo : data.getDefaultList()) {
                                audioInfo.setVoiceType(2);
                            }
                            list.addAll(data.getDefaultList());
                        }
                        voiceAdapter.setDefaultList(list);
                        // The rows are rebuilt from the new lists before notifyDataSetChanged, so
                        // the redraw sees them.
                        voiceAdapter.rebuildItems();
                        voiceAdapter.notifyDataSetChanged();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(int error_code, String message, ResponseEntity<FindAudioListResponse> entity) {
                        showToast(entity.getNote());
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Dismisses the shared loading dialog when speech starts or fails; the other callbacks do
     * nothing.
     */
    private SynthesizeListener playerListener = new SynthesizeListener() {
        @Override
        public void onSpeechStart() {
            loadingDialog.dismiss();
        }

        @Override
        public void onSpeechPause() {
        }

        @Override
        public void onSpeechResume() {
        }

        @Override
        public void onSpeechStop() {
        }

        @Override
        public void onSpeechComplete() {
        }

        @Override
        public void onTextSent(String text) {
        }

        @Override
        public void onError(int code, String error) {
            loadingDialog.dismiss();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the engine name of the selected voice to the player. currentVoice must be
        // non-null here.
        audioPlayer.setEngineName(currentVoice.getEngineName());
    }

    public void finish(View v) {
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list each time the screen returns, for example after a voice detail,
        // deletion or photo pick; on first launch this runs right after the load in onCreate.
        loadVoiceList();
    }

    /**
     * getItemOffsets reserves the divider's intrinsic height below every row, and onDraw paints
     * the divider into that gap. It spans from the left padding plus 16dp to the right edge minus
     * the right padding.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public DividerDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft() + AppUtils.dpToPx(activity, 16.0F);
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            // i counts the children currently attached, not adapter positions.
            for (int i = 0; i < childCount; i++) {
                // No divider under the first two rows while the user's own voice list is empty
                if ((i == 0 || i == 1) && voiceAdapter.isUserListEmpty()) {
                    continue;
                }
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                // For example, a child bottom of 300, a bottom margin of 4 and a divider height of
                // 2 place the divider from 304 to 306.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

}
