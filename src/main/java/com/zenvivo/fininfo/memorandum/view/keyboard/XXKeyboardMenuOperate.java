/*
 * Actions the keyboard widget reports to its listener. Each constant stores a private code string
 * that equals its own name.
 */
package com.zenvivo.fininfo.memorandum.view.keyboard;

public enum XXKeyboardMenuOperate {

    KEYBOARD("KEYBOARD"),
    COMMA("COMMA"),
    STOP("STOP"),
    COLON("COLON"),
    SPACE("SPACE"),
    DELETE("DELETE"),
    ENTER("ENTER"),
    VOICE("VOICE");

    private final String code;

    XXKeyboardMenuOperate(String code) {
        this.code = code;
    }
}
