/*
 * Button with a checked flag exposed as the platform checked drawable state, so state-list
 * drawables and colors can style it. setChecked stores the flag and asks for a drawable state
 * refresh, which calls back into onCreateDrawableState to merge the checked state in.
 */
package com.zenvivo.fininfo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class CheckableButton extends AppCompatButton {

    private boolean mChecked;

    public CheckableButton(Context context) {
        super(context);
    }

    public CheckableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for the checked state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Refreshing only on a real change avoids rebuilding drawable state for repeated calls
        // with the same value.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

}
