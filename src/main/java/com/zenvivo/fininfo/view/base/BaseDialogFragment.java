/*
 * Base dialog fragment that inflates a subclass's layout into a borderless, transparent,
 * wrap-content window that has no title. It hands that view to initView before returning it. It
 * also holds two listener slots, action and result, that subclasses can call with a pair of
 * strings, plus title and message fields for subclass use.
 */
package com.zenvivo.fininfo.view.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * dialog基类
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * 布局文件
     */
    protected abstract int getLayoutResId();

    /**
     * 初始化
     */
    protected abstract void initView(View view);

    protected String dialogTitle;
    protected String dialogMessage;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before content is set, which is why this comes first
        // in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = null;
        Window window = getDialog().getWindow();
        // A layout id of 0 leaves view null, so initView gets null and null is returned.
        // getLayoutResId is called twice and must give the same id both times.
        if (getLayoutResId() != 0) {
            view = inflater.inflate(getLayoutResId(), container, false);
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initView(view);
        // Touches outside the dialog do not dismiss it; this call does not affect the back key.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    /**
     * Dialog中,Action类型的点击监听
     */
    public interface ActionListener {
        void onAction(String action, String obj);
    }

    /**
     * dialog中,result类型的点击监听
     */
    public interface ResultListener {
        void onResult(String result, String obj);
    }

    /**
     * Both listeners stay null until their setters run.
     */
    protected ActionListener actionListener;
    protected ResultListener resultListener;


    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }
}
