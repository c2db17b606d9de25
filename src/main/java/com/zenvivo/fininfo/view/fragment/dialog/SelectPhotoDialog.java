/*
 * A bottom dialog offering to pick a photo from the album or to cancel. onCreateDialog inflates
 * the layout, routes both buttons to this fragment's onClick, and pins the window to the bottom
 * edge at full width. Choosing the album notifies the AlbumSelectListener and closes the dialog;
 * cancel just closes it.
 */
package com.zenvivo.fininfo.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.utils.HxLog;

public class SelectPhotoDialog extends DialogFragment implements View.OnClickListener{

    private TextView albumButton;
    private TextView cancelButton;

    public interface AlbumSelectListener {
        void onAlbumSelected(View v);
    }

    private AlbumSelectListener listener;
    public void setListener(AlbumSelectListener listener) {
        this.listener = listener;
    }

    public static SelectPhotoDialog newInstance() {
        Bundle args = new Bundle();
        SelectPhotoDialog fragment = new SelectPhotoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HxLog.error("onCreateDialog");
        Dialog dialog = new Dialog(getActivity(),R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_selcet_photo_dialog, null);
        albumButton = (TextView) rootView.findViewById(R.id.tvSelectFromAlbum);
        cancelButton = (TextView) rootView.findViewById(R.id.tvCancel);
        albumButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        dialog.setContentView(rootView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams mLayoutParams = dialogWindow.getAttributes();
        // BOTTOM gravity with MATCH_PARENT width anchors the window along the screen's bottom
        // edge; the height is not changed here.
        mLayoutParams.gravity = Gravity.BOTTOM;
        mLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(mLayoutParams);
        return dialog;
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; clicks from any other view do nothing and do not
        // dismiss.
        switch (v.getId()) {
            case R.id.tvSelectFromAlbum:
                // The listener is optional, and the dialog closes after the callback either way.
                if (listener != null)
                    listener.onAlbumSelected(v);
                dismiss();
                break;
            case R.id.tvCancel:
                dismiss();
                break;
        }
    }
}
