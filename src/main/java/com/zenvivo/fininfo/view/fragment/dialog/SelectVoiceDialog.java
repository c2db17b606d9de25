/*
 * A bottom dialog listing voices the user can switch to, fetched from the server when the dialog
 * is created. onCreateDialog wires the RecyclerView adapter, a close button and a my-voice entry,
 * then calls loadAudioList, which fills the adapter asynchronously and swaps the loading view for
 * the list. Tapping a voice shows a toast, hands its AudioInfo to the VoiceSelectListener and
 * dismisses. The my-voice entry opens voice collection, or shows a login dialog if the user is not
 * logged in. The engine name given to newInstance is passed on to the adapter.
 */
package com.zenvivo.fininfo.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.adapter.OnItemClickListener;
import com.zenvivo.fininfo.adapter.VoiceSelectAdapter;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.DialogHelper;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;

import java.util.ArrayList;
import java.util.List;

public class SelectVoiceDialog extends DialogFragment {

    private TextView closeButton;
    private FrameLayout loadingView;
    private RecyclerView recyclerView;
    private VoiceSelectAdapter adapter;
    private View myVoiceView;
    public interface VoiceSelectListener {
        void onVoiceSelected(FindAudioListResponse.AudioInfo audioInfo);
    }

    private VoiceSelectListener listener;

    public void setListener(VoiceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the engine name in arguments; onCreateDialog reads it back for the adapter.
     */
    public static SelectVoiceDialog newInstance(String engineName) {
        Bundle args = new Bundle();
        args.putString("engineName",engineName);
        SelectVoiceDialog fragment = new SelectVoiceDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HxLog.error("onCreateDialog");
        Dialog dialog = new Dialog(getActivity(),R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_selcet_voice_dialog, null);
        closeButton = (TextView) rootView.findViewById(R.id.tvCloseDialog);
        loadingView = (FrameLayout) rootView.findViewById(R.id.flLoading);
        myVoiceView = rootView.findViewById(R.id.lltMyVoice);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new VoiceSelectAdapter(getActivity());
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes the list most recently set by loadAudioList, so a tap maps
                // straight to that AudioInfo. The toast shows whether or not a listener is set.
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "切换成功", Toast.LENGTH_SHORT);
                toast.show();
                if (listener != null) {
                    listener.onVoiceSelected(adapter.getAudios().get(position));
                }
                dismiss();

            }

            @Override
            public void onItemLongClick(int position) {
            }
        });
        myVoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only logged-in users reach voice collection. Otherwise a login dialog is shown
                // through the child fragment manager, which ties it to this dialog's lifecycle.
                if (UserPrefs.getInstance().isLogin()){
                    VoiceCollectionManager.VoiceCollectionRequests.checkProgress(getContext());
                } else {
                    DialogHelper.showLoginDialog(getChildFragmentManager(),
                            "声音定制需要先登录账号");
                }
            }
        });
        // Requires creation through newInstance, since otherwise getArguments() is null.
        adapter.setEngineName(getArguments().getString("engineName"));
        recyclerView.setAdapter(adapter);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.setContentView(rootView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams mLayoutParams = dialogWindow.getAttributes();
        mLayoutParams.gravity = Gravity.BOTTOM;
        mLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(mLayoutParams);
        // The load starts only after the adapter, recyclerView and loadingView are assigned,
        // because its callback writes to all three.
        loadAudioList();
        return dialog;
    }

    /**
     * Requests the audio list for the stored user id and merges it in a fixed order: finished user
     * voices first, then defaults, then collected voices. For example, 3 user voices with 2
     * finished, 4 defaults and 1 collected give a 7-item list with the 2 finished voices at the
     * top.
     */
    private void loadAudioList(){
        ApiFactory.getAppApi().getAudioList(UserPrefs.getInstance().getUserId())
                .enqueue(new ApiCallback<FindAudioListResponse>() {
                    @Override
                    public void onSuccess(ResponseEntity<FindAudioListResponse> entity) {
                        // The response can arrive after the dialog has gone; isAdded() keeps it
                        // from touching views or getActivity() once detached.
                        if (isAdded()) {
                            FindAudioListResponse response = entity.getData();
                            List<FindAudioListResponse.AudioInfo> audios = new ArrayList<>();
                            // Only the user's own voices that finished training are listed
                            if (response.getUserList() != null) {
                                for (FindAudioListResponse.AudioInfo audio : response.getUserList()) {
                                    if (audio.isFinished())
                                        audios.add(audio);
                                }
                            }
                            // Null sub-lists are skipped, so a response with none yields an empty
                            // list that still replaces the loading view.
                            if (response.getDefaultList() != null) {
                                audios.addAll(response.getDefaultList());
                            }
                            if (response.getCollectionList() != null) {
                                audios.addAll(response.getCollectionList());
                            }

                            adapter.setAudios(audios);
                            adapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(int status, String msg, ResponseEntity<FindAudioListResponse> entity) {
                        // On error only a toast with the entity's note is shown; the loading view
                        // stays and the list is not made visible.
                        if (isAdded())
                            Toast.makeText(getActivity().getApplicationContext(), entity.getNote(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
