/*
 * Checks three custom widgets under Robolectric. The FlowLayoutManager tests build a 300 by 400
 * RecyclerView of tags that start 100 by 40 via tags and lay it out with exact specs. They then
 * compare child positions printed by frames as position@left,top. HorVoiceView is drawn onto a
 * Canvas that records each drawRect call. CheckableButton is checked through its drawable state.
 */
package com.zenvivo.fininfo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivo.fininfo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ObjIntConsumer;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void flowLayoutManagerWrapsItemsIntoRows() {
        // Six tags 100 px wide in 300 px: item 1 is taller, the last one is GONE.
        RecyclerView recyclerView = tags(6, (view, position) -> {
            // Item 1 is 60 high and item 5 is GONE; every other item keeps 40.
            view.setLayoutParams(new RecyclerView.LayoutParams(100, position == 1 ? 60 : 40));
            view.setVisibility(position == 5 ? View.GONE : View.VISIBLE);
        });
        // Traced: three 100 px tags fill 300, and (60 - 40) / 2 = 10 puts items 0 and 2 at top 10;
        // row two starts at 60; item 5 does not appear among the children.
        layout(recyclerView);

        // Row one is 60 high with the short items centred in it; row two starts below it.
        assertEquals("[0@0,10, 1@100,0, 2@200,10, 3@0,60, 4@100,60]", frames(recyclerView));
    }

    @Test
    public void flowLayoutManagerStartsTheFirstRowBelowTheTopPadding() {
        RecyclerView recyclerView = tags(2);
        recyclerView.setPadding(0, 20, 0, 0);
        layout(recyclerView);
        // The top padding of 20 moves the first row down to 20 while left stays at 0.
        assertEquals("[0@0,20, 1@100,20]", frames(recyclerView));
    }

    @Test
    public void flowLayoutManagerShowsTheSameTagsAfterScrollingDownAndBack() {
        // 60 tags in rows of three: 800 px of rows in a 400 px list.
        RecyclerView recyclerView = tags(60);
        layout(recyclerView);
        String shown = frames(recyclerView);
        // Down 200 twice, then back 400, forces views to be recycled and laid out again, which
        // must reproduce the same positions and offsets.
        recyclerView.scrollBy(0, 200);
        recyclerView.scrollBy(0, 200);
        recyclerView.scrollBy(0, -400);
        assertEquals(shown, frames(recyclerView));
    }

    private static RecyclerView tags(int count) {
        return tags(count, (view, position) -> {
        });
    }

    /**
     * Each created view starts 100 by 40, and bind may change its size or visibility on every
     * bind; setContentView attaches the list to the activity's window.
     */
    private static RecyclerView tags(final int count, final ObjIntConsumer<View> bind) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new FlowLayoutManager());
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 40));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bind.accept(holder.itemView, position);
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        activity.setContentView(recyclerView);
        return recyclerView;
    }

    private static void layout(RecyclerView recyclerView) {
        // Exact specs fix the width at 300, so three 100 px tags fit per row, and the height at
        // 400.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 300, 400);
    }

    private static String frames(RecyclerView recyclerView) {
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // The adapter position is printed rather than the child index, so the string names
            // which items are laid out and where.
            frames.add(recyclerView.getChildAdapterPosition(child) + "@" + child.getLeft() + "," + child.getTop());
        }
        return frames.toString();
    }

    @Test
    public void horVoiceViewDrawsBarsWithItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HorVoiceView view = new HorVoiceView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.voiceColor, "#FF0000")
                .addAttribute(R.attr.voiceMaxHeight, "20px")
                .addAttribute(R.attr.voiceWidth, "4px")
                .build());
        view.layout(0, 0, 100, 40);
        view.pushLevel(1f);
        view.pushLevel(0f);
        // With voiceMaxHeight 20 in a 40 px view, bars centre on y 20: level 1 spans 10 to 30, and
        // the 0.08 floor gives 0.08 × 20 = 1.6, so 19.2 to 20.8; each 4 px pair mirrors around x
        // 50.
        final List<String> bars = new ArrayList<>();
        view.onDraw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                // Records each rectangle with a flag for the red paint; only the first four are
                // compared.
                bars.add(rect.left + "-" + rect.right + "x" + rect.top + "-" + rect.bottom + (paint.getColor() == Color.RED ? " red" : ""));
            }
        });
        // Inner pair: the newest level, raised to the 0.08 floor; next pair: the full-height bar.
        assertEquals(Arrays.asList("54.0-58.0x19.2-20.8 red", "42.0-46.0x19.2-20.8 red",
                "66.0-70.0x10.0-30.0 red", "30.0-34.0x10.0-30.0 red"), bars.subList(0, 4));
    }

    @Test
    public void checkableButtonAddsCheckedState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckableButton button = new CheckableButton(activity);
        button.setChecked(true);
        assertTrue(button.isChecked());
        // The drawable state must include state_checked while checked and drop it once unchecked.
        assertTrue(contains(button.getDrawableState(), android.R.attr.state_checked));
        button.setChecked(false);
        assertFalse(contains(button.getDrawableState(), android.R.attr.state_checked));
    }

    private static boolean contains(int[] states, int state) {
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }
}
