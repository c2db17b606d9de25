/*
 * Robolectric tests for VoiceStoreAdapter. They feed it a user list and a default list, rebuild
 * its rows, and check the view types, which row holds which AudioInfo, and how a title row and a
 * queued user row are bound. A second test checks that an empty user list shows a placeholder row
 * until voices arrive.
 */
package com.zenvivo.fininfo.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse.AudioInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceStoreAdapterTest {

    /**
     * Builds an AudioInfo with only its name, finish flag and voice type set; the tests give flag
     * 0 and a wait number to the voice still queued.
     */
    private static AudioInfo voice(String name, int finishFlag, int voiceType) {
        AudioInfo audio = new AudioInfo();
        audio.setAudioName(name);
        audio.setFinishFlag(finishFlag);
        audio.setVoiceType(voiceType);
        return audio;
    }

    @Test
    public void buildsOwnCollectedAndDefaultSections() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceStoreAdapter adapter = new VoiceStoreAdapter(activity);
        AudioInfo queued = voice("排队的声音", 0, 1);
        queued.setWaitNum(12);
        // The voice store hands collected voices (type 0) in front of the default ones (type 2).
        AudioInfo collected = voice("收藏的声音", 1, 0);
        adapter.setUserList(Arrays.asList(voice("我的", 1, 1), queued));
        adapter.setDefaultList(Arrays.asList(collected, voice("默认", 1, 2)));
        adapter.rebuildItems();

        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        // Traced row order: title (1), both user voices (2), title (1), then both default-list
        // voices (3). So position 2 is the queued voice, position 3 the second title and position
        // 4 the collected voice, the first of the default list.
        assertEquals("[1, 2, 2, 1, 3, 3]", Arrays.toString(types));
        assertSame(queued, adapter.getAudioAt(2));
        assertSame(collected, adapter.getAudioAt(4));
        assertFalse(adapter.isUserListEmpty());

        FrameLayout parent = new FrameLayout(activity);
        RecyclerView.ViewHolder title = adapter.onCreateViewHolder(parent, VoiceStoreAdapter.TYPE_TITLE);
        // Binding position 3, the second title row, checks which title text the default section
        // gets.
        adapter.onBindViewHolder(title, 3);
        assertEquals("收藏声音", ((TextView) title.itemView.findViewById(R.id.tvTitle)).getText().toString());

        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, VoiceStoreAdapter.TYPE_USER_VOICE_ITEM);
        adapter.onBindViewHolder(row, 2);
        TextView waitNum = row.itemView.findViewById(R.id.tvWaitNum);
        assertEquals(View.VISIBLE, waitNum.getVisibility());
        assertEquals("前面还有12人在排队", waitNum.getText().toString());
        // The count stands out from the words around it, "有" included.
        Spanned spanned = (Spanned) waitNum.getText();
        // In 前面还有12人在排队, index 3 is 有 and index 4 is the first digit of 12, so the two span
        // lookups sit on either side of where the count begins.
        int second = activity.getResources().getColor(R.color.text_second);
        assertEquals(second, spanned.getSpans(3, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary),
                spanned.getSpans(4, 5, ForegroundColorSpan.class)[0].getForegroundColor());
        // For the queued row, the right-arrow image is expected to be gone.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.imvRightArray).getVisibility());
    }

    @Test
    public void emptyOwnListShowsCreateRowUntilVoicesArrive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceStoreAdapter adapter = new VoiceStoreAdapter(activity);
        adapter.setUserList(new ArrayList<AudioInfo>());
        adapter.rebuildItems();
        // With an empty user list, position 1, right after the first title, holds the create row
        // instead of a voice.
        assertEquals(VoiceStoreAdapter.TYPE_EMPTY, adapter.getItemViewType(1));
        assertTrue(adapter.isUserListEmpty());

        List<AudioInfo> users = Arrays.asList(voice("我的", 1, 1));
        adapter.setUserList(users);
        adapter.rebuildItems();
        assertEquals(VoiceStoreAdapter.TYPE_USER_VOICE_ITEM, adapter.getItemViewType(1));
        assertFalse(adapter.isUserListEmpty());
    }
}
