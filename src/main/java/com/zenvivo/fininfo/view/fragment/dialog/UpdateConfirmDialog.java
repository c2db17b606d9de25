/*
 * A dismissible update prompt that shows the given update text with confirm and cancel buttons.
 * The text travels through arguments into the inherited dialogMessage and is applied in initView.
 * Cancel only dismisses; confirm first reports the fixed action tag to actionListener and then
 * dismisses.
 */
package com.zenvivo.fininfo.view.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;

public class UpdateConfirmDialog extends BaseDialogFragment {

    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;

    public static UpdateConfirmDialog newInstance(String content) {
        Bundle args = new Bundle();
        args.putString("dialog_content", content);
        UpdateConfirmDialog fragment = new UpdateConfirmDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, since otherwise getArguments() is null.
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

        // A null or empty message keeps the layout's default text.
        if (!TextUtils.isEmpty(dialogMessage)) {
            contentView.setText(dialogMessage);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateConfirmDialog.this.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is fixed, so a shared listener can match on it together with the class
                // name.
                if (actionListener != null) {
                    actionListener.onAction(UpdateConfirmDialog.class.getName(),
                            "confirm_from_update_hint_dialog");
                }
                UpdateConfirmDialog.this.dismiss();
            }
        });

    }
}
