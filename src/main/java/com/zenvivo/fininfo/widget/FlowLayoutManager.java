/*
 * Lays RecyclerView items out in rows, left to right, starting a new row when the next item would
 * exceed the content width, and scrolls them vertically. onLayoutChildren measures every item,
 * stores its frame in content coordinates, groups frames into rows and has finishRow centre
 * shorter items vertically in their row. layoutVisibleRows then attaches only rows that overlap
 * the visible band, shifting frames by scrollOffset. scrollVerticallyBy clamps the offset to the
 * content height and reruns that pass, so all three share rows, rects, scrollOffset and
 * totalHeight.
 */
package com.zenvivo.fininfo.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FlowLayoutManager extends RecyclerView.LayoutManager {
    private static final String TAG = FlowLayoutManager.class.getSimpleName();
    /**
     * Pixels scrolled from the top; subtracted from stored frame tops to get screen positions.
     */
    private int scrollOffset = 0;
    /**
     * Sum of row heights, raised to at least the content height so the scroll range is never
     * negative.
     */
    protected int totalHeight = 0;
    /**
     * Row being filled during layout; finishRow stores it in rows and starts a new one.
     */
    private Row currentRow = new Row();
    private List<Row> rows = new ArrayList<>();
    /**
     * Frames keyed by adapter position, in unscrolled coordinates that start at the top padding.
     */
    private SparseArray<Rect> rects = new SparseArray<>();

    private int left;
    private int top;
    private int right;
    protected int width;
    protected int height;
    /**
     * Width available to a row: view width minus left and right padding.
     */
    private int contentWidth;

    public FlowLayoutManager() {
        setAutoMeasureEnabled(true);
    }

    /**
     * A row's top and height in content pixels; height is its tallest item.
     */
    public class Row {
        float top;
        float height;
        List<Item> items = new ArrayList<>();

        public Row() {

        }

        public void setTop(float top) {
            this.top = top;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public void addItem(Item item) {
            items.add(item);
        }

    }

    /**
     * One laid-out view with its frame and decorated height.
     */
    public class Item {
        int height;
        View view;
        Rect rect;

        public void setRect(Rect rect) {
            this.rect = rect;
        }

        public Item(int height, View view, Rect rect) {
            this.height = height;
            this.view = view;
            this.rect = rect;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Items size to their content in both directions.
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d(TAG, "onLayoutChildren");
        totalHeight = 0;
        int yOffset = top;
        currentRow = new Row();
        rows.clear();
        rects.clear();
        removeAllViews();

        // An empty adapter clears attached views and resets scrolling to the top.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            scrollOffset = 0;
        } else if (getChildCount() == 0 && state.isPreLayout()) {
            //Nothing to do during prelayout when empty
        } else {
            detachAndScrapAttachedViews(recycler);
            if (getChildCount() == 0) {
                width = getWidth();
                height = getHeight();
                left = getPaddingLeft();
                right = getPaddingRight();
                top = getPaddingTop();
                contentWidth = width - left - right;
            }
            yOffset = top;
            int totalWidth = 0;
            int maxHeightItem = 0;
            for (int index = 0; index < getItemCount(); index++) {
                Log.d(TAG, "index:" + index);
                View view = recycler.getViewForPosition(index);
                // GONE items get no frame and join no row, so they take no space.
                if (View.GONE == view.getVisibility()) {
                    continue;
                }
                measureChildWithMargins(view, 0, 0);
                int width = getDecoratedMeasuredWidth(view);
                int height = getDecoratedMeasuredHeight(view);
                // Fits while the running width stays within contentWidth; with 300 available and
                // widths 120, 120, 100, the third gives 340 and starts a new row at the left edge.
                // If the first item alone is wider than contentWidth, it goes to the else branch
                // with an empty current row, which finishRow still stores as a row of height 0.
                if (totalWidth + width <= contentWidth) {
                    int x1 = left + totalWidth;
                    int y1 = yOffset;
                    int x2 = x1 + width;
                    int y2 = y1 + height;
                    Rect frame = rects.get(index);
                    if (frame == null) {
                        frame = new Rect();
                    }
                    frame.set(x1, y1, x2, y2);
                    rects.put(index, frame);
                    maxHeightItem = Math.max(maxHeightItem, height);
                    currentRow.addItem(new Item(height, view, frame));
                    currentRow.setTop(yOffset);
                    currentRow.setHeight(maxHeightItem);
//                    布局宽度 叠加
                    totalWidth += width;
                } else {
                    // The finished row is centred first; then yOffset moves down by that row's
                    // tallest item.
                    finishRow();//换新行
                    //                    布局高度 叠加
                    yOffset += maxHeightItem;
                    totalHeight += maxHeightItem;
                    int x1 = left;
                    int y1 = yOffset;
                    int x2 = x1 + width;
                    int y2 = y1 + height;
                    Rect frame = rects.get(index);
                    if (frame == null) {
                        frame = new Rect();
                    }
                    frame.set(x1, y1, x2, y2);
                    rects.put(index, frame);
                    currentRow.addItem(new Item(height, view, frame));
                    currentRow.setTop(yOffset);
                    // The new row's height starts from this item alone and grows as taller items
                    // join.
                    currentRow.setHeight(height);
                    maxHeightItem = height;
                    totalWidth = width;
                }

            }
            //                最后一行
            // Closed after the loop, so a GONE last item does not drop the row before it.
            if (!currentRow.items.isEmpty()) {
                finishRow();
                totalHeight += maxHeightItem;
            }
            // Keeps the scroll bound totalHeight minus content height at zero or more when rows
            // are shorter than the viewport.
            totalHeight = Math.max(totalHeight, getContentHeight());
            Log.d(TAG, "onLayoutChildren totalHeight:" + totalHeight);
            layoutVisibleRows(recycler, state);
        }
    }

    private void layoutVisibleRows(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.isPreLayout()) {
            return;
        }
        // The viewport moved into content coordinates by scrollOffset, so it compares directly
        // with stored row tops.
        Rect visibleRect = new Rect(getPaddingLeft(), getPaddingTop() + scrollOffset, getWidth() - getPaddingRight(), scrollOffset + (getHeight() - getPaddingBottom()));

        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            float rowTop = row.top;
            float rowBottom = row.top + row.height;
            // A row that overlaps the band at all is attached; otherwise its views are removed and
            // stay in the row, which attaches them again when it comes back into the band.
            if ((rowTop < visibleRect.bottom) && (visibleRect.top < rowBottom)) {
                List<Item> items = row.items;
                for (int j = 0; j < items.size(); j++) {
                    View view = items.get(j).view;
                    measureChildWithMargins(view, 0, 0);
                    addView(view);
                    Rect frame = items.get(j).rect;
                    // Subtracting scrollOffset turns the stored content frame into the on-screen
                    // position.
                    layoutDecoratedWithMargins(view, frame.left, frame.top - scrollOffset, frame.right, frame.bottom - scrollOffset);
                }
            } else {
                List<Item> items = row.items;
                for (int j = 0; j < items.size(); j++) {
                    View view = items.get(j).view;
                    removeView(view);
                }
            }
        }
    }


    /**
     * Centres each item in the row: its top becomes rowTop + (rowHeight - itemHeight) / 2. With
     * row top 0, row height 60 and an item 40 high, the item moves to top 10. Every item starts at
     * the row top, so any item shorter than the row is moved, and the frame's bottom is set from
     * the view's measured height.
     */
    private void finishRow() {
        List<Item> items = currentRow.items;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            View view = item.view;
            int position = getPosition(view);
            float rectTop = rects.get(position).top;
            float rowTop = currentRow.top;
            if (rectTop < (currentRow.height - items.get(i).height) / 2 + rowTop) {
//                        view，替换为新的item
                Rect frame = rects.get(position);
                if (frame == null) {
                    frame = new Rect();
                }
                frame.set(rects.get(position).left, (int) ((currentRow.height - items.get(i).height) / 2 + currentRow.top), rects.get(position).right, (int) ((currentRow.height - items.get(i).height) / 2 + currentRow.top + getDecoratedMeasuredHeight(view)));
                rects.put(position, frame);
                item.setRect(frame);
                items.set(i, item);
            }
        }
        currentRow.items = items;
        rows.add(currentRow);
        currentRow = new Row();
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d("TAG", "totalHeight:" + totalHeight);
        // Clamps dy so the offset stays between 0 and totalHeight minus content height; with
        // totalHeight 1000, content 400, offset 550 and dy 100, dy becomes 50 and the offset 600.
        // The clamped dy is returned so RecyclerView knows how much was used.
        if (scrollOffset + dy < 0) {
            dy = -scrollOffset;
        } else if (scrollOffset + dy > totalHeight - getContentHeight()) {
            dy = totalHeight - getContentHeight() - scrollOffset;
        }
        scrollOffset += dy;
        // Moves attached children at once, then the row pass adds rows entering the band and
        // removes rows that leave it.
        offsetChildrenVertical(-dy);
        layoutVisibleRows(recycler, state);
        return dy;
    }

    /**
     * Viewport height minus vertical padding.
     */
    private int getContentHeight() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }
}
