/*
 * Callback told which keyboard menu action the user tapped.
 */
package com.zenvivo.fininfo.memorandum.view.keyboard;

public interface KeyboardMenuListener {

    void onMenuOperate(XXKeyboardMenuOperate menu);
}
