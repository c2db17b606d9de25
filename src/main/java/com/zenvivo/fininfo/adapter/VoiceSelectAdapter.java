/*
 * Lists voices by audio name and marks each entry whose engine name equals engineName. More than
 * one row is marked if engine names repeat, and none if engineName is null. Taps report adapter
 * positions, which the listener resolves through getAudios. Neither setter calls a notify method,
 * so callers refresh the view after setting either value.
 */
package com.zenvivo.fininfo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Voices to pick from; the row whose engine name is the current one is marked.
 */
public class VoiceSelectAdapter extends RecyclerView.Adapter<VoiceSelectAdapter.VoiceViewHolder> {

    private final LayoutInflater inflater;
    private List<FindAudioListResponse.AudioInfo> audios = new ArrayList<>();
    /**
     * Null until setEngineName is called, and null marks no row.
     */
    private String engineName;
    private OnItemClickListener onItemClickListener;

    public VoiceSelectAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public void setAudios(List<FindAudioListResponse.AudioInfo> audios) {
        // The list is kept as given and must not be null, since getItemCount reads its size.
        this.audios = audios;
    }

    public List<FindAudioListResponse.AudioInfo> getAudios() {
        return audios;
    }

    @Override
    public VoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final VoiceViewHolder holder = new VoiceViewHolder(inflater.inflate(R.layout.item_voice_select, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Long clicks are not wired here, so this adapter never calls onItemLongClick.
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VoiceViewHolder holder, int position) {
        FindAudioListResponse.AudioInfo audio = audios.get(position);
        holder.nameText.setText(audio.getAudioName());
        // The match is exact and case-sensitive, and an entry with a null engine name is never
        // marked.
        boolean current = engineName != null && engineName.equals(audio.getEngineName());
        // INVISIBLE rather than GONE keeps the check's space, so marked and unmarked rows line up
        // the same way.
        holder.checkedView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    static class VoiceViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        View checkedView;

        VoiceViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tvVoiceName);
            checkedView = itemView.findViewById(R.id.imvVoiceChecked);
        }
    }
}
