/*
 * Shows the account page: login state, avatar and nickname, plus rows that open personal data,
 * voice store, voice customization, about and feedback. Two broadcast receivers keep it current:
 * one fetches the nickname from the SNS service when passport cookies arrive, the other reloads
 * the avatar on login. Both are unregistered in onDestroy. Logging out runs a confirm dialog, then
 * onAction, then logout, which calls the server and afterwards clearLoginState to wipe prefs,
 * refresh the UI, reset the voice engine and broadcast the logout. refreshUserState runs on every
 * resume, so screens opened from here change what it shows when the user comes back.
 */
package com.zenvivo.fininfo.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse.AudioInfo;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.SNSMessage;
import com.zenvivo.fininfo.model.entities.SNSUserInfo;
import com.zenvivo.fininfo.model.entities.ThsUserInfo;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.prefs.VoicePrefs;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.DialogHelper;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.view.AboutActivity;
import com.zenvivo.fininfo.view.DevActivity;
import com.zenvivo.fininfo.view.FeedbackActivity;
import com.zenvivo.fininfo.view.PersonalDataActivity;
import com.zenvivo.fininfo.view.ThsLoginActivity;
import com.zenvivo.fininfo.view.VoiceStoreActivity;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;
import com.zenvivo.fininfo.view.base.BaseFragment;
import com.zenvivo.fininfo.view.fragment.dialog.CommonHintDialog;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.fininfo.widget.CircleTransform;
import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoFragment extends BaseFragment implements BaseDialogFragment.ActionListener {
    private LinearLayout userInfoLayout;
    private LinearLayout logoutLayout, devLayout;
    private ImageView avatarImage;
    private TextView userNameView, loginTextView, logoutView;
    private LinearLayout voiceStoreLayout, myVoiceLayout, aboutLayout, feedbackLayout;

    /**
     * Arguments are an empty bundle; nothing is read from them.
     */
    public static UserInfoFragment newInstance() {
        Bundle args = new Bundle();
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered here rather than in onCreateView, so a cookie broadcast is received even before
     * the view exists; it is unregistered only in onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BroadcastHelper.registerUpassCookieReceiver(getContext(), userInfoReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        bindViews(view);
        userInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserPrefs.getInstance().isLogin()) {
                    navigateTo(PersonalDataActivity.class);
                } else {
                    navigateTo(ThsLoginActivity.class);
                }
            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(AboutActivity.class);
                // startTime comes from the base fragment and is sent with the event.
                CbasReporter.reportSimpleEvent("xx_me.about", startTime);
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(FeedbackActivity.class);
            }
        });
        myVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVoiceCustomization();
            }
        });

        voiceStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(VoiceStoreActivity.class);
            }
        });

        // The developer row is hidden, so its click handler can only run if something makes the
        // row visible again.
        devLayout.setVisibility(View.GONE);
        devLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(DevActivity.class);
            }
        });
        // Only when logged in and no avatar address is stored; the avatar is then built from the
        // user id instead.
        if (UserPrefs.getInstance().isLogin() && TextUtils.isEmpty(UserPrefs.getInstance().getUserAvatar())) {
            loadAvatar();
        }

        BroadcastHelper.registerLoginReceiver(getActivity(), avatarReceiver);
        // A login with the string "-1" as session id and no stored cookies is forced out: prefs
        // are cleared through logout, the login screen opens and a message asks the user to sign
        // in again.
        if (UserPrefs.getInstance().isLogin() && UserPrefs.getInstance().getSessionId().equals("-1")
                && UserPrefs.getInstance().getCookies() == null) {
            logout();
            navigateTo(ThsLoginActivity.class);
            showToast("App账号系统升级，请重新登录");
        }
        // The passport cookies may have arrived before this fragment listened for them.
        Map<String, List<Cookie>> cookies = UserPrefs.getInstance().getCookies();
        if (UserPrefs.getInstance().isLogin() && cookies != null && cookies.get("passport.example") != null) {
            requestSnsUserInfo();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceivers(getActivity(), avatarReceiver, userInfoReceiver);
        super.onDestroy();
    }

    /**
     * Logged-out users get a login dialog instead of the customization flow.
     */
    private void handleVoiceCustomization() {
        if (UserPrefs.getInstance().isLogin()) {
            openVoiceCustomization();
        } else {
            DialogHelper.showLoginDialog(getFragmentManager(), "声音定制需要先登录账号");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserState();
    }

    /**
     * Rebuilds the header from prefs. When logged in, the avatar address uses the user id modulo
     * 10000 as a folder, so id 123456789 gives folder 6789 and file 123456789.gif; the nickname
     * text is left as requestSnsUserInfo set it. When logged out, the name is cleared and the
     * default avatar shown.
     */
    private void refreshUserState() {
        if (UserPrefs.getInstance().isLogin()) {
            loginTextView.setVisibility(View.GONE);
            userNameView.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.VISIBLE);
            String avatar = "http://avatar.example/avatar/" + (Long.parseLong(UserPrefs.getInstance().getUserId()) % 10000) + "/" + UserPrefs.getInstance().getUserId() + ".gif";
            HxLog.error("avatarUrl" + avatar);
            Picasso.with(getActivity()).load(avatar).transform(new CircleTransform()).error(R.drawable.ic_default_user_avatar).placeholder(R.drawable.ic_default_user_avatar).into(avatarImage);
        } else {
            loginTextView.setVisibility(View.VISIBLE);
            userNameView.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            userNameView.setText("");
            avatarImage.setImageResource(R.drawable.ic_default_user_avatar);
        }
    }

    private void bindViews(View view) {
        userInfoLayout = (LinearLayout) view.findViewById(R.id.lltUserInfo);
        avatarImage = (ImageView) view.findViewById(R.id.imvUserAvatar);
        userNameView = (TextView) view.findViewById(R.id.tvUserName);
        loginTextView = (TextView) view.findViewById(R.id.tvLogin);
        voiceStoreLayout = (LinearLayout) view.findViewById(R.id.lltVoiceStore);
        myVoiceLayout = (LinearLayout) view.findViewById(R.id.lltMyVoice);
        aboutLayout = (LinearLayout) view.findViewById(R.id.lltAbout);
        logoutLayout = (LinearLayout) view.findViewById(R.id.lltLogout);
        devLayout = (LinearLayout) view.findViewById(R.id.lltDev);
        logoutView = (TextView) view.findViewById(R.id.tvLogout);
        feedbackLayout = (LinearLayout) view.findViewById(R.id.lltFeedback);
    }

    /**
     * The type string passed here comes back as the value in onAction, which matches on it to
     * start the logout.
     */
    private void confirmLogout() {
        showConfirmDialog("确定退出登录么？", "取消", "确定", "confirm_from_log_out_dialog");
    }

    private void showConfirmDialog(String content, String leftButtonText, String rightButtonText, String type) {
        CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent(content)
                .setRightButtonText(rightButtonText)
                .setLeftButtonText(leftButtonText)
                .setDialogType(type)
                .build();
        dialog.setActionListener(this);
        dialog.show(getChildFragmentManager(), "");
    }

    /**
     * The voice model is unloaded as soon as logout starts, before the server answers.
     */
    private void logout() {
        CbasReporter.reportSimpleEvent("xx_user_logout", startTime);
        clearSpeechState();
        // The server logout goes with the session cookies, so the prefs (cookies included) are
        // cleared once it has answered, whatever its outcome.
        ApiFactory.getAppApi().logout().enqueue(new ApiCallback<ThsUserInfo>() {
            @Override
            public void onSuccess(ResponseEntity<ThsUserInfo> result) {
                clearLoginState();
            }

            @Override
            public void onError(int errCode, String message, ResponseEntity<ThsUserInfo> errorBody) {
                clearLoginState();
            }
        });
    }

    /**
     * Prefs are cleared first, so refreshUserState and resetVoiceEngine then read the logged-out
     * state, and the broadcast goes out after the UI and engine are reset.
     */
    private void clearLoginState() {
        UserPrefs.getInstance().clear();
        refreshUserState();
        resetVoiceEngine();
        BroadcastHelper.sendLogOutBroadcast(getActivity());
    }

    private void clearSpeechState() {
        SynthesizeManager.unloadVoiceModel(getActivity());
    }


    /**
     * When logged out, the engine switches to the default voice, and is left unchanged if no
     * default voice is stored. The logged-in branch uses the selected voice without a null check.
     */
    private void resetVoiceEngine() {
        AudioInfo lastListenInfo;
        if (UserPrefs.getInstance().isLogin()) {
            lastListenInfo = UserPrefs.getInstance().getSelectedVoice();
            SynthesizerConfig.getInstance().setEngineName(lastListenInfo.getEngineName());
        } else {
            lastListenInfo = VoicePrefs.getInstance().getDefaultVoice();
            if (lastListenInfo != null) {
                SynthesizerConfig.getInstance().setEngineName(lastListenInfo.getEngineName());
            }
        }
    }

    private void loadAvatar() {

        String avatar = "http://avatar.example/avatar/" + (Long.parseLong(UserPrefs.getInstance().getUserId()) % 10000) + "/" + UserPrefs.getInstance().getUserId() + ".gif";
        HxLog.error("avatarUrl" + avatar);
        Picasso.with(getActivity()).load(avatar).transform(new CircleTransform()).error(R.drawable.ic_default_user_avatar).placeholder(R.drawable.ic_default_user_avatar).into(avatarImage);
    }

    /**
     * Registered in onCreateView, so a login broadcast reloads the avatar only while this fragment
     * is between that point and onDestroy.
     */
    private BroadcastReceiver avatarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAvatar();
        }
    };

    private void openVoiceCustomization() {
        VoiceCollectionManager.VoiceCollectionRequests.checkProgress(getContext());
    }

    /**
     * Switches on value, the dialog type, not on tag; any other value is ignored.
     */
    @Override
    public void onAction(String tag, String value) {
        switch (value) {
            case "confirm_from_log_out_dialog":
                logout();
                break;
            case "confirm_from_login_hint_dialog":
                navigateTo(ThsLoginActivity.class);
                break;
        }
    }

    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestSnsUserInfo();
        }
    };

    /**
     * Builds a cookie header from the stored passport cookies and asks the SNS service for the
     * user's menu info. A null cookie map passes null into cookiesToString.
     */
    private void requestSnsUserInfo() {
        HxLog.error("requestSnsUserInfo");
        Map<String, List<Cookie>> cookieMap = UserPrefs.getInstance().getCookies();
        String cookieHead = ApiFactory.cookiesToString(cookieMap != null ? cookieMap.get("passport.example") : null);
        // the cookie header carries the session, so only its presence is logged
        HxLog.error("cookieHead -> " + (TextUtils.isEmpty(cookieHead) ? "empty" : "present"));
        ApiFactory.getSnsApi().getUserMenuInfo(cookieHead).enqueue(new Callback<SNSMessage<SNSUserInfo>>() {
            @Override
            public void onResponse(Call<SNSMessage<SNSUserInfo>> call, Response<SNSMessage<SNSUserInfo>> response) {
                HxLog.error("onResponse" + response.body());
                // On a successful response the nickname goes to the view and to prefs, and the
                // avatar address to prefs. Any exception, such as a null body or result, clears
                // the name instead. A non-success response, like a network failure, only shows a
                // message.
                if (response.isSuccessful()) {
                    try {
                        String nickname = response.body().getResult().getNickname();
                        userNameView.setText(nickname);
                        UserPrefs.getInstance().setUserName(nickname);
                        UserPrefs.getInstance().setUserAvatar(response.body().getResult().getAvatar());
                        HxLog.error("onResponse url " + response.body().getResult().getAvatar());
                    } catch (Exception e) {
                        userNameView.setText("");
                        e.printStackTrace();
                    }
                } else {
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
}
