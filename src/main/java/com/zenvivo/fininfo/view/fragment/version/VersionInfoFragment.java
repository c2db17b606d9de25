/*
 * Shows the app's version screen: a fixed version label, a link to the user protocol screen, and
 * an update button that is visible only when VersionInfoUtil reports an update. Creating the
 * fragment starts a version request through VersionInfoUtil. Its callback only logs the download
 * URL or the failure message and touches no views, so it can finish before or after the view
 * exists. Pressing update shows a fading hint and starts DownLoadService with the URL that
 * VersionInfoUtil holds. showHint relies on initViews having already set the hint view field.
 */
package com.zenvivo.fininfo.view.fragment.version;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.update.VersionInfoResult;
import com.zenvivo.fininfo.update.VersionInfoUtil;
import com.zenvivo.fininfo.utils.DownLoadService;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.view.UserProtocolActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 版本信息
 */
public class VersionInfoFragment extends Fragment {
    private TextView versionText;
    private TextView protocolText;
    private Button updateButton;
    private TextView hintText;

    public VersionInfoFragment() {
    }

    /**
     * The arguments bundle is empty, so this gives the same fragment as the no-arg constructor but
     * with a bundle already attached.
     */
    public static VersionInfoFragment newInstance() {
        Bundle args = new Bundle();
        VersionInfoFragment fragment = new VersionInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getVersionInfo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the fragment manager attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_version_info, null);
        initViews(view);
        return view;
    }

    @SuppressLint("SetTextI18n")
    private void initViews(View view) {
        versionText = (TextView) view.findViewById(R.id.tv_curr_version);
        protocolText = (TextView) view.findViewById(R.id.tvProtocol);
        updateButton = (Button) view.findViewById(R.id.btn_update_app);
        hintText = (TextView) view.findViewById(R.id.tv_top_hint);
        versionText.setText("V 2.2.0");
        // The flag is read once per view creation. If it changes while the view exists, the button
        // keeps its earlier visibility until the view is rebuilt.
        if (VersionInfoUtil.getInstance().isHasUpdate()){
            updateButton.setVisibility(View.VISIBLE);
        }else {
            updateButton.setVisibility(View.GONE);
        }
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserProtocolActivity.class);
                startActivity(intent);
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 开始下载
                HxLog.error("开始下载");
                // The hint is shown even when startDownloadService does nothing because the
                // activity is detached or no URL is known.
                showHint("应用正在后台下载");
                startDownloadService();
            }
        });
    }

    /***
     * 开启服务从后台下载
     */
    private void startDownloadService() {
        // Both checks must pass. Without an attached activity there is no context to start the
        // service from, and with an empty URL no download is attempted.
        if(getActivity() != null && !TextUtils.isEmpty(VersionInfoUtil.getInstance().getDownLoadUrl())) {
            Intent intent = new Intent(getActivity(), DownLoadService.class);
            intent.putExtra("download_url", VersionInfoUtil.getInstance().getDownLoadUrl());
            getActivity().startService(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void showHint(String hintText) {
        this.hintText.setText(hintText);
        // The fade-in takes 520 ms. The posted runnable starts a 1000 ms fade-out 1800 ms after
        // the call, so the text is fully visible from about 520 ms to 1800 ms and gone by about
        // 2800 ms.
        this.hintText.animate().alpha(1.0f).setDuration(520).start();
        this.hintText.postDelayed(new Runnable() {
            @Override
            public void run() {
                VersionInfoFragment.this.hintText.animate().alpha(0f).setDuration(1000).start();
            }
        }, 1800);
    }

    /***
     * 从服务端获取版本信息
     */
    private void getVersionInfo(){
        VersionInfoUtil.getInstance().getVersionInfo(new Callback<ResponseEntity<VersionInfoResult>>() {
            @Override
            public void onResponse(Call<ResponseEntity<VersionInfoResult>> call, Response<ResponseEntity<VersionInfoResult>> response) {
                if (response.isSuccessful()) {
                    // Code 0 counts as success for this endpoint. The returned data is only
                    // logged, not stored anywhere.
                    if (response.body() != null && response.body().getCode() == 0){
                        if (response.body().getData() != null) {
                            HxLog.error(response.body().getData().getDownLoadUrl());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseEntity<VersionInfoResult>> call, Throwable t) {
                HxLog.error(t.getMessage());
            }
        });
    }
}
