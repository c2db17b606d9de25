/*
 * Backs a grid of notebook and book tiles from two lists that share one position range. Positions
 * below memorandums.size() are notebooks, and the rest map into books, offset by that size. Clicks
 * and long clicks pass the adapter position to the listener, which resolves it with getItem.
 * Selection state lives on the items, so it survives rebinding, and the adapter only decides
 * whether the tick box shows. No setter calls a notify method, so callers refresh the view
 * themselves after changing data or mode.
 */
package com.zenvivo.fininfo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.BaseInfo;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Book grid tiles: the notebooks first, then the books. A book with id -1 is the "+" tile. In
 * selection mode every other tile shows whether it is selected; leaving it clears the ticks.
 */
public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Never null, because prependMemorandums turns null into an empty list.
     */
    private List<MemorandumInfo> memorandums = new ArrayList<>();
    /**
     * setBooks needs a non-null list, since getItemCount and getItem read it directly.
     */
    private List<BookInfo> books = new ArrayList<>();
    private boolean selectionMode;
    private OnItemClickListener onItemClickListener;

    public BookListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setBooks(List<BookInfo> books) {
        // The caller's list is kept by reference, so later changes to it show up at the next count
        // or bind.
        this.books = books;
    }

    /**
     * Replaces the notebooks shown before the books.
     */
    public void prependMemorandums(List<MemorandumInfo> memorandums) {
        this.memorandums = memorandums == null ? new ArrayList<MemorandumInfo>() : memorandums;
    }

    /**
     * With 2 notebooks and 3 books, position 1 is memorandums[1] and position 4 is books[4 - 2] =
     * books[2].
     */
    public BaseInfo getItem(int position) {
        if (position < memorandums.size()) {
            return memorandums.get(position);
        }
        return books.get(position - memorandums.size());
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaving selection mode clears every tile's tick, so the next selection starts empty.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Only the item flags are cleared. The visible boxes update when the caller refreshes the
        // view.
        if (!selectionMode) {
            for (int i = 0; i < getItemCount(); i++) {
                getItem(i).setSelected(false);
            }
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BookViewHolder holder = new BookViewHolder(inflater.inflate(R.layout.item_book_list, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // getAdapterPosition can be NO_POSITION (-1) while a change is pending, and
                    // the listener receives that value as it is.
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemLongClick(holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        BaseInfo item = getItem(position);
        // Only a book can be the add tile. A notebook is never treated as one, whatever its book
        // id.
        boolean addTile = !(item instanceof MemorandumInfo) && item.getBookId() == -1;
        holder.addText.setVisibility(addTile ? View.VISIBLE : View.GONE);
        // The add tile shows no name, only its "+" text.
        holder.nameText.setText(addTile ? null : item.getBookName());
        if (addTile) {
            // Clearing the cover stops a recycled holder from keeping an earlier tile's image.
            holder.coverImage.setImageDrawable(null);
        } else if (item instanceof MemorandumInfo) {
            holder.coverImage.setImageResource(R.drawable.ic_memorandum_cover);
        } else {
            // Picasso loads the photo path asynchronously and shows the default cover while
            // loading and on error.
            Picasso.with(context).load(item.getPhotoPath()).placeholder(R.drawable.ic_book_cover_default)
                    .error(R.drawable.ic_book_cover_default).into(holder.coverImage);
        }
        // The add tile never shows a box, even in selection mode.
        holder.selectBox.setVisibility(selectionMode && !addTile ? View.VISIBLE : View.GONE);
        // The checked state is set even while the box is hidden, so it already matches the item
        // when selection mode turns on.
        holder.selectBox.setChecked(item.isSelected());
    }

    @Override
    public int getItemCount() {
        return memorandums.size() + books.size();
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView addText;
        TextView nameText;
        CheckBox selectBox;

        BookViewHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.imvBookCover);
            addText = (TextView) itemView.findViewById(R.id.tvAddBook);
            nameText = (TextView) itemView.findViewById(R.id.tvBookName);
            selectBox = (CheckBox) itemView.findViewById(R.id.cbSelected);
        }
    }
}
