/*
 * A bottom sheet that shares one URL in one of four ways: to a WeChat chat, to the WeChat
 * timeline, through the system share chooser, or by copying it to the clipboard. newInstance puts
 * the URL and an engine name in arguments, and onCreate reads them back. onCreateDialog supplies a
 * BottomSheetDialog, and onCreateView inflates the options and routes every click to onClick. Each
 * share option first reports an event through CbasReporter tagged with the engine name, then
 * performs the share, and every click closes the sheet.
 */
package com.zenvivo.fininfo.view.fragment.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.WeChatShareUtils;

public class ShareDialog extends AppCompatDialogFragment implements View.OnClickListener {
    /**
     * Wall-clock time in milliseconds at which this fragment was created.
     */
    protected long startTime;
    private String shareUrl;
    private String engineName;

    public static ShareDialog newInstance(String shareUrl, String engineName) {
        Bundle bundle = new Bundle();
        bundle.putString("share_url", shareUrl);
        bundle.putString("engine_name", engineName);
        ShareDialog dialog = new ShareDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();//获取开始时间
        shareUrl = getArguments().getString("share_url");
        engineName = getArguments().getString("engine_name");
        HxLog.error(shareUrl);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returning a BottomSheetDialog makes the view from onCreateView its content.
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomShareDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The option fields are assigned here and serve only as click sources, each routed to
        // onClick by id.
        View view = inflater.inflate(R.layout.fragment_bottom_share_dialog, container, false);
        shareWechatTalkLayout = (LinearLayout) view.findViewById(R.id.ll_wechat_talk_share);
        shareWechatQuanLayout = (LinearLayout) view.findViewById(R.id.ll_wechat_quan_share);
        shareWechatVanishLayout = (LinearLayout) view.findViewById(R.id.ll_wechat_vanish_share);
        copyUrlLayout = (LinearLayout) view.findViewById(R.id.ll_wechat_copy_url);
        cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        shareWechatTalkLayout.setOnClickListener(this);
        shareWechatQuanLayout.setOnClickListener(this);
        shareWechatVanishLayout.setOnClickListener(this);
        copyUrlLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        return view;
    }

    private LinearLayout shareWechatTalkLayout;
    private LinearLayout shareWechatQuanLayout;
    private LinearLayout shareWechatVanishLayout;
    private LinearLayout copyUrlLayout;
    private TextView cancelView;

    @Override
    public void onClick(View v) {
        // Event names differ per option, but each carries the click time and the engine name, and
        // the report runs before the share action.
        switch (v.getId()) {
            case R.id.ll_wechat_talk_share:
                CbasReporter.reportEvent(
                        "xx_voicecard.playvoice_wechat",
                        System.currentTimeMillis(), engineName);
                WeChatShareUtils.shareToSession(shareUrl);
                break;
            case R.id.ll_wechat_quan_share:
                CbasReporter.reportEvent(
                        "xx_voicecard.playvoice_quan",
                        System.currentTimeMillis(), engineName);
                WeChatShareUtils.shareToTimeline(shareUrl);
                break;
            case R.id.ll_wechat_vanish_share:
                CbasReporter.reportEvent(
                        "xx_voicecard.playvoice_vanish",
                        System.currentTimeMillis(), engineName);
                shareToSystem();
                break;
            case R.id.ll_wechat_copy_url:
                CbasReporter.reportEvent(
                        "xx_voicecard.playvoice_copy",
                        System.currentTimeMillis(), engineName);
                copyUrlToClipboard();
                break;
        }
        // This sits outside the switch, so cancel and any unlisted view also dismiss.
        dismiss();
    }

    /**
     * The URL doubles as the clip's label and its text, and a toast confirms the copy.
     */
    private void copyUrlToClipboard() {
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText(shareUrl, shareUrl));
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "复制成功", Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser, so the user picks the target app each time.
     */
    private void shareToSystem() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(shareIntent, "分享链接"));
    }
}
