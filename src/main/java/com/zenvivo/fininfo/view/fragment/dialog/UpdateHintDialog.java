/*
 * An update prompt the user cannot close: it reuses the update layout, hides the cancel button and
 * leaves only confirm. onCreateView blocks the back key, outside touches and cancelling on the
 * dialog. Confirm reports to actionListener without dismissing, so the dialog stays open after it.
 */
package com.zenvivo.fininfo.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;

public class UpdateHintDialog extends BaseDialogFragment {

    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The base class builds the view first, and the dialog settings below are applied on top
        // each time the view is created.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Swallow the back key so the dialog cannot be dismissed
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes only the back key; other keys go on to normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // Together with the key listener, this leaves no user gesture that dismisses the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        return view;

    }

    public static UpdateHintDialog newInstance(String content) {
        Bundle args = new Bundle();
        args.putString("dialog_content", content);
        UpdateHintDialog fragment = new UpdateHintDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same argument key as UpdateConfirmDialog and reads it into the inherited
        // dialogMessage.
        dialogMessage = getArguments().getString("dialog_content");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_update_app_hint_dialog;
    }

    @Override
    protected void initView(View view) {
        contentView = (TextView) view.findViewById(R.id.tv_update_info);
        confirmButton = (Button) view.findViewById(R.id.btn_confirm);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        if (!TextUtils.isEmpty(dialogMessage)) {
            contentView.setText(dialogMessage);
        }
        // With cancel gone, confirm is the only way to respond.
        cancelButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only notifies the listener with an empty action string, and the dialog
                // stays shown afterward.
                if (actionListener != null) {
                    actionListener.onAction(UpdateConfirmDialog.class.getName(), "");
                }

            }
        });

    }
}
