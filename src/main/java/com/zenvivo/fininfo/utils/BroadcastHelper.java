/*
 * Wraps the in-process LocalBroadcastManager so screens can signal login, logout, download
 * completion, activity finish, book added and cookie events without holding references to each
 * other. Each send method builds an intent with a fixed action string, and each register method
 * attaches a receiver through an IntentFilter for that same string. A sender and a receiver meet
 * only when the two strings match exactly, upper or lower case included. Receivers registered here
 * are released with unregisterReceivers.
 */
package com.zenvivo.fininfo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastHelper {
    public static void sendLoginBroadcast(Context context) {
        sendAction(context, "BROADCAST_ACTION_LOGIN");
    }

    public static void sendLogOutBroadcast(Context context) {
        sendAction(context, "BROADCAST_ACTION_LOG_OUT");
    }

    /**
     * Unlike the other senders, this one attaches the apk name under the "apkName" extra, which
     * receivers registered through registerDownloadFinishReceiver read back by that key.
     */
    public static void sendDownloadFinishBroadcast(Context context, String apkName) {
        Intent intent = new Intent("BROADCAST_ACTION_DOWNLOAD_FINISH");
        intent.putExtra("apkName", apkName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendActivityFinishBroadcast(Context context) {
        sendAction(context,"broadcast_action_activity_finish");
    }

    public static void sendAddBookBroadcast(Context context) {
        sendAction(context,"BROADCAST_ACTION_ADD_BOOK");
    }

    public static void sendUpassCookieBroadcast(Context context) {
        sendAction(context,"broadcast_action_upass_cookie");
    }

    /**
     * Broadcasts go only to receivers registered in this process through LocalBroadcastManager,
     * not to other apps.
     */
    private static void sendAction(Context context, String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerLoginReceiver(Context context, BroadcastReceiver receiver) {
        registerAction(context, receiver, "BROADCAST_ACTION_LOGIN");
    }

    public static void registerLogOutReceiver(Context context, BroadcastReceiver receiver) {
        registerAction(context, receiver, "BROADCAST_ACTION_LOG_OUT");
    }

    public static void registerDownloadFinishReceiver(Context context, BroadcastReceiver receiver) {
        registerAction(context, receiver, "BROADCAST_ACTION_DOWNLOAD_FINISH");
    }

    public static void registerActivityFinishReceiver(Context context, BroadcastReceiver receiver) {
        registerAction(context, receiver, "broadcast_action_activity_finish");
    }

    public static void registerAddBookReceiver(Context context, BroadcastReceiver receiver) {
        registerAction(context, receiver, "BROADCAST_ACTION_ADD_BOOK");
    }

    public static void registerUpassCookieReceiver(Context context, BroadcastReceiver receiver) {
        registerAction(context, receiver, "broadcast_action_upass_cookie");
    }

    /**
     * Each call adds a separate registration, so one receiver can listen to several of these
     * actions when several register methods are called with it.
     */
    private static void registerAction(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter intentFilter = new IntentFilter(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Each receiver passed is removed from every action it was registered for; with no arguments
     * the loop does nothing.
     */
    public static void unregisterReceivers(Context context, BroadcastReceiver... receivers) {
        for (BroadcastReceiver br : receivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(br);
        }
    }
}
