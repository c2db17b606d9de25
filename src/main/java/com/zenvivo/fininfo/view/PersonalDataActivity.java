/*
 * Shows the signed-in user's profile and lets them replace their avatar. onCreate binds the views,
 * wires the row click handlers, loads the avatar image whose URL is built from the stored user id,
 * shows the stored account and starts loadNickname, which fills in the nickname and saves it to
 * UserPrefs. Tapping the avatar row opens SelectPhotoDialog; picking the album runs choosePhoto,
 * whose result returns through onActivityResult, sometimes after a second crop step in cropPhoto.
 * Either path ends in uploadAvatar, which first asks the server for a signed upload URL and then
 * posts the image file as multipart data using that URL's query values.
 */
package com.zenvivo.fininfo.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.model.entities.AvatarInfo;
import com.zenvivo.fininfo.model.entities.SNSMessage;
import com.zenvivo.fininfo.model.entities.SNSUserInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.fragment.dialog.SelectPhotoDialog;
import com.zenvivo.fininfo.widget.CircleTransform;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonalDataActivity extends BaseAppCompatActivity {

    private static final String TAG = PersonalDataActivity.class.getSimpleName();

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private ImageView toolbarBack, userAvatar;
    private TextView accountText, nickText, phoneText;
    private RelativeLayout avatarLayout, nickLayout, phoneLayout;

    /**
     * Output files for the picker (photoUri, set in choosePhoto) and the crop screen (cropUri, set
     * in cropPhoto); onActivityResult reads them back, so each must be set before its activity is
     * started.
     */
    private Uri photoUri, cropUri;
    /**
     * Created lazily on the first upload and reused afterwards; every end of the upload chain,
     * success or failure, dismisses it.
     */
    private SpeechProgressDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        bindViews();

        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPhotoDialog dialog = SelectPhotoDialog.newInstance();
                dialog.setListener(new SelectPhotoDialog.AlbumSelectListener() {
                    @Override
                    public void onAlbumSelected(View view) {
                        choosePhoto();
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            }
        });

        nickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(ModifyNickActivity.class);
            }
        });

        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The directory segment is the numeric user id modulo 10000, e.g. id 123456789 gives
        // .../6789/123456789.gif; the id must parse as a long or Long.parseLong throws and
        // onCreate fails.
        String url = "http://avatar-host.example/avatar/" + Long.parseLong(UserPrefs.getInstance().getUserId()) % 10000 +
                "/" + UserPrefs.getInstance().getUserId() + ".gif";

        HxLog.error("avatarUrl" + url);
        // Picasso shows the default avatar while loading and on any load error, and
        // CircleTransform crops the result to a circle.
        Picasso.with(activity)
                .load(url)
                .error(R.drawable.ic_default_user_avatar)
                .placeholder(R.drawable.ic_default_user_avatar)
                .transform(new CircleTransform())
                .into(userAvatar);

        accountText.setText(UserPrefs.getInstance().getUserAccount());
        loadNickname();
    }

    /**
     * Sends the stored session cookies for one host key to the user-menu endpoint and writes the
     * returned nickname both to the screen and to UserPrefs; a null cookie map simply yields a
     * null cookie list.
     */
    private void loadNickname() {
        Map<String, List<Cookie>> cookieMap = UserPrefs.getInstance().getCookies();
        List<Cookie> cookies = cookieMap != null ? cookieMap.get("passport.example") : null;

        ApiFactory.getSnsApi().getUserMenuInfo(ApiFactory.cookiesToString(cookies))
                .enqueue(new Callback<SNSMessage<SNSUserInfo>>() {
                    @Override
                    public void onResponse(Call<SNSMessage<SNSUserInfo>> call, Response<SNSMessage<SNSUserInfo>> response) {
                        HxLog.error("onResponse" + response.body());
                        if (response.isSuccessful()) {
                            // A null body or result throws inside this block; the catch clears the
                            // nickname field instead of letting the callback crash.
                            try {
                                String nickname = response.body().getResult().getNickname();
                                nickText.setText(nickname);
                                UserPrefs.getInstance().setUserName(nickname);
                                HxLog.error("onResponse url " + response.body().getResult().getAvatar());
                            } catch (Exception e) {
                                nickText.setText("");
                                e.printStackTrace();
                            }
                        } else {
                            // A non-2xx HTTP status shows a failure toast; a transport failure
                            // reaches onFailure instead and shows a different toast.
                            showToast("获取昵称失败");
                        }
                    }

                    @Override
                    public void onFailure(Call<SNSMessage<SNSUserInfo>> call, Throwable t) {
                        HxLog.error("onFailure" + t.getMessage());
                        showToast("网络不给力，获取昵称失败");
                    }
                });
    }

    /**
     * Builds a timestamp-named JPEG path in the app's external pictures directory and asks the
     * gallery picker to crop the chosen image to a 1:1, 600x600 JPEG written to that file; the
     * result comes back under request code 1000.
     */
    private void choosePhoto() {
        String filesPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + System.currentTimeMillis() + ".jpg";
        Log.d(TAG, "choosePhoto: filesPath = " + filesPath);
        photoUri = Uri.fromFile(new File(filesPath));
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
        // Because return-data is false, the cropped image is expected at photoUri rather than in
        // the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 1000);
    }

    /**
     * Request 1000 is the picker and 2000 the crop screen; results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                try {
                    // The decoded bitmap is not kept; opening the stream is what raises
                    // FileNotFoundException when the picker did not write the output file.
                    BitmapFactory.decodeStream(
                            getContentResolver().openInputStream(photoUri));
                    uploadAvatar(photoUri.getEncodedPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Falls back to the separate crop activity on the picked image's URI, which
                    // returns under request code 2000 and is handled in the branch below.
                    cropPhoto(data.getData());
                }
            } else if (requestCode == 2000) {
                try {
                    BitmapFactory.decodeStream(
                            getContentResolver().openInputStream(cropUri));
                    uploadAvatar(cropUri.getEncodedPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same crop settings as choosePhoto, but sent to the system crop action on an already picked
     * image, with its own timestamp-named output file held in cropUri.
     */
    private void cropPhoto(Uri sourceUri) {
        // create save uri for cropping image
        cropUri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 2000);
    }

    /**
     * Two chained calls: first fetch a signed upload URL using the session cookies, then upload
     * the file at photoPath with the parameters taken from that URL.
     */
    private void uploadAvatar(final String photoPath) {
        HxLog.error("uploadImage -> " + photoPath);
        if (loadingDialog == null)
            loadingDialog = new SpeechProgressDialog(activity);
        loadingDialog.showImportMessage("正在上传");

        Map<String, List<Cookie>> cookieMap = UserPrefs.getInstance().getCookies();
        List<Cookie> cookies = cookieMap != null ? cookieMap.get("passport.example") : null;

        // Report BI
        CbasReporter.reportSimpleEvent("xx_info.modifyavatar", startTime);

        ApiFactory.getSnsApi().getAvatarUploadUrl(ApiFactory.cookiesToString(cookies))
                .enqueue(new Callback<SNSMessage<AvatarInfo>>() {
                    @Override
                    public void onResponse(Call<SNSMessage<AvatarInfo>> call, Response<SNSMessage<AvatarInfo>> response) {
                        // Only an HTTP success with error code 0 moves on to the upload; anything
                        // else just closes the dialog, with no toast.
                        if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                            String url = response.body().getResult().getUrl();
                            HxLog.error("onResponse -> " + url);
                            uploadImageFile(url, photoPath);
                        } else {
                            loadingDialog.dismiss();
                        }
                    }

                    // Splits the signed URL on '&' and takes the text after the first '=' of each
                    // segment whose text contains one of four keys, e.g. "...?userid=42&uname=bob"
                    // gives userId "42" and userName "bob"; a key that never appears leaves its
                    // value "".
                    private void uploadImageFile(String url, String absolutePath) {
                        File file = new File(absolutePath);
                        String[] urlParams = url.split("&");
                        String[] splitParam;
                        String userId = "";
                        String userName = "";
                        String pubTime = "";
                        String sign = "";
                        for (String urlParam : urlParams) {
                            HxLog.error("urlParam -> " + urlParam);
                            // Checks use contains and stop at the first match, so a segment
                            // containing several key names is assigned only to the earliest one in
                            // this chain.
                            if (urlParam.contains("userid")) {
                                splitParam = urlParam.split("=");
                                userId = splitParam[1];
                            } else if (urlParam.contains("uname")) {
                                splitParam = urlParam.split("=");
                                userName = splitParam[1];
                            } else if (urlParam.contains("pubtime")) {
                                splitParam = urlParam.split("=");
                                pubTime = splitParam[1];
                            } else if (urlParam.contains("sign")) {
                                splitParam = urlParam.split("=");
                                sign = splitParam[1];
                            }
                        }
                        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
                        ApiFactory.getSnsApi().uploadAvatar(userId, userName, pubTime, sign, part)
                                .enqueue(new Callback<SNSMessage>() {
                                    @Override
                                    public void onResponse(Call<SNSMessage> call, Response<SNSMessage> response) {
                                        // The upload counts as done only for an HTTP success whose
                                        // body error code is -1; every other response shows the
                                        // failure toast.
                                        if (response.isSuccessful() && response.body().getErrorCode() == -1) {
                                            HxLog.error("onResponse -> " + response.body());
                                            showToast("新头像已上传成功，请耐心等待审核");
                                        } else {
                                            showToast("新头像已上传失败");
                                        }
                                        loadingDialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(Call<SNSMessage> call, Throwable t) {
                                        loadingDialog.dismiss();
                                        showToast("网络不稳定，请稍后再试");
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Call<SNSMessage<AvatarInfo>> call, Throwable t) {
                        HxLog.error("onFailure -> " + t.getMessage());
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Looks up every widget once; onCreate calls this before touching any field, since the
     * listeners and text setters depend on these references.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        toolbarBack = (ImageView) findViewById(R.id.imvToolbarBack);
        userAvatar = (ImageView) findViewById(R.id.imvUserAvatar);
        accountText = (TextView) findViewById(R.id.tvAccount);
        avatarLayout = (RelativeLayout) findViewById(R.id.rlAvatarLayout);
        nickLayout = (RelativeLayout) findViewById(R.id.rlNickLayout);
        phoneLayout = (RelativeLayout) findViewById(R.id.rlPhoneLayout);
        nickText = (TextView) findViewById(R.id.tvNick);
        phoneText = (TextView) findViewById(R.id.tvPhone);
    }
}
