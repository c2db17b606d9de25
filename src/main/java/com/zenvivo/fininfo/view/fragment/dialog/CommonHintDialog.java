/*
 * A configurable two-button hint dialog. Callers fill a Builder, and its build() packs every
 * setting into the fragment's argument Bundle. onCreate reads those settings back into fields, and
 * initView applies them to the inflated content text and the two buttons. The cancel button
 * reports to the inherited resultListener and the confirm button to actionListener; each passes
 * this class's name and the caller's dialogType, and both then dismiss. Because the settings live
 * in arguments rather than only in fields, they can be read again when the fragment is recreated.
 */
package com.zenvivo.fininfo.view.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;

public class CommonHintDialog extends BaseDialogFragment {

    protected TextView contentView;
    protected TextView cancelButton;
    protected TextView confirmButton;
    protected String leftButtonText;
    protected String rightButtonText;
    protected int leftButtonStyle = -1;
    protected int rightButtonStyle = -1;
    /**
     * When true, only the cancel button is hidden; the confirm button stays visible.
     */
    protected boolean hideButtons = false;
    /**
     * Caller-chosen tag passed back unchanged in both callbacks, which lets a shared listener tell
     * dialogs apart.
     */
    protected String dialogType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to come from Builder.build(), since otherwise getArguments() is
        // null. The keys must match those written in buildFragment. A missing string key reads as
        // null, and getInt falls back to -1, the same no-style value the Builder uses.
        dialogTitle = getArguments().getString("dialog_title");
        dialogMessage = getArguments().getString("dialog_content");
        leftButtonText = getArguments().getString("dialog_left_btn_content");
        rightButtonText = getArguments().getString("dialog_right_btn_content");
        leftButtonStyle = getArguments().getInt("dialog_left_btn_style", -1);
        rightButtonStyle = getArguments().getInt("dialog_right_btn_style", -1);
        dialogType = getArguments().getString("dialog_type");
        hideButtons = getArguments().getBoolean("dialog_btn_visibility");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_new_common_hint_dialog;
    }

    @Override
    protected void initView(View view) {
        contentView = (TextView) view.findViewById(R.id.tv_dialog_content);
        cancelButton = (TextView) view.findViewById(R.id.btn_cancel);
        confirmButton = (TextView) view.findViewById(R.id.btn_confirm);

        // A null or empty value leaves the text the layout defines, so an empty label set on the
        // Builder does not blank a button.
        setTextIfNotEmpty(contentView, dialogMessage);
        setTextIfNotEmpty(cancelButton, leftButtonText);
        setTextIfNotEmpty(confirmButton, rightButtonText);

        applyButtonStyle(cancelButton, leftButtonStyle);
        applyButtonStyle(confirmButton, rightButtonStyle);

        cancelButton.setVisibility(hideButtons ? View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the dialog dismisses whether or not one is set.
                if (resultListener != null)
                    resultListener.onResult(CommonHintDialog.class.getName(), dialogType);

                CommonHintDialog.this.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onAction(CommonHintDialog.class.getName(), dialogType);

                CommonHintDialog.this.dismiss();
            }
        });

    }


    /**
     * Sets a drawable id as the button's background, and -1 leaves the button untouched. For the
     * two known drawables the text color is switched to match: the primary color on the line style
     * and white on the financial style. Any other id changes only the background and keeps the
     * existing text color.
     */
    protected void applyButtonStyle(TextView button, int styleId) {
        if (styleId != -1) {
            switch (styleId) {
                case R.drawable.bg_line_btn:
                    button.setTextColor(getResources().getColor(R.color.colorPrimary));
                    break;
                case R.drawable.bg_btn_financial:
                    button.setTextColor(getResources().getColor(R.color.white));
                    break;
            }
            button.setBackgroundResource(styleId);
        }
    }

    protected void setTextIfNotEmpty(TextView textView, String content) {
        if (!TextUtils.isEmpty(content))
            textView.setText(content);
    }

    /**
     * Copies every Builder field into arguments, including a null title, content or type, which
     * onCreate then reads back as null.
     */
    private static CommonHintDialog buildFragment(Builder builder) {
        Bundle args = new Bundle();

        args.putString("dialog_title", builder.title);
        args.putString("dialog_content", builder.content);
        args.putString("dialog_left_btn_content", builder.leftButtonText);
        args.putString("dialog_right_btn_content", builder.rightButtonText);
        args.putInt("dialog_left_btn_style", builder.leftButtonStyle);
        args.putInt("dialog_right_btn_style", builder.rightButtonStyle);
        args.putString("dialog_type", builder.dialogType);
        args.putBoolean("dialog_btn_visibility",builder.hideButtons);
        CommonHintDialog fragment = new CommonHintDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fluent builder whose setters each return the same instance. Its defaults are two fixed
     * button labels, no custom styles, visible buttons, and no title, content or type.
     */
    public final static class Builder {

        private String title;
        private String content;
        private String leftButtonText = "取消";
        private String rightButtonText = "确定";
        /**
         * Drawable ids for the buttons' backgrounds; -1 keeps the layout's style.
         */
        private int leftButtonStyle = -1;
        private int rightButtonStyle = -1;
        private String dialogType;
        private boolean hideButtons= false;

        public CommonHintDialog build() {
            return buildFragment(this);
        }

        public Builder() {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLeftButtonStyle(int leftButtonStyle) {
            this.leftButtonStyle = leftButtonStyle;
            return this;
        }

        public Builder setRightButtonStyle(int rightButtonStyle) {
            this.rightButtonStyle = rightButtonStyle;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setLeftButtonText(String leftButtonText) {
            this.leftButtonText = leftButtonText;
            return this;
        }

        public Builder setRightButtonText(String rightButtonText) {
            this.rightButtonText = rightButtonText;
            return this;
        }

        public Builder setDialogType(String dialogType){
            this.dialogType = dialogType;
            return this;
        }

        public Builder setHideButtons(boolean hideButtons) {
            this.hideButtons = hideButtons;
            return this;
        }
    }
}
