package com.zenvivo.fininfo.utils;

import android.text.TextUtils;

import com.zenvivo.fininfo.model.entities.FindAudioListResponse.AudioInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the user's own voices that are still being made, through UserPrefs, so the app can tell
 * when one of them has finished. Voices are matched by engineName. UserPrefs must be initialised.
 */
public class AudioInfoUtils {

    /**
     * True when a voice saved earlier by saveUnfinishedAudios is now finished and not deleted in
     * userList. False when nothing was saved or userList is null.
     */
    public static boolean hasFinishedAudio(List<AudioInfo> userList) {
        List<AudioInfo> unfinished = UserPrefs.getInstance().getUnfinishedVoices();
        if (unfinished == null || unfinished.isEmpty() || userList == null) {
            return false;
        }
        for (AudioInfo audioInfo : userList) {
            if (audioInfo == null || !audioInfo.isFinished() || audioInfo.isDeleted()) {
                continue;
            }
            for (AudioInfo saved : unfinished) {
                if (saved != null && TextUtils.equals(saved.getEngineName(), audioInfo.getEngineName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the saved list with the voices of userList that are not finished yet. A null list
     * saves an empty one.
     */
    public static void saveUnfinishedAudios(List<AudioInfo> userList) {
        List<AudioInfo> unfinished = new ArrayList<>();
        if (userList != null) {
            for (AudioInfo audioInfo : userList) {
                if (audioInfo != null && !audioInfo.isFinished()) {
                    unfinished.add(audioInfo);
                }
            }
        }
        UserPrefs.getInstance().saveUnfinishedVoices(unfinished);
    }
}
