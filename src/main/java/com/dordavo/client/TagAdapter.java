/*
 * Shows category strings as chips with at most one chip checked, tracked as a position into its
 * own list. A click stores the chip's position and redraws every row, so the previously checked
 * chip unchecks. setTags replaces the contents and clears the choice. getSelectedTag maps the
 * stored position back to its string.
 */
package com.dordavo.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

/**
 * The SOS categories as chips; one can be chosen at a time.
 */
public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagHolder> {
    /**
     * The adapter owns this list and fills it by copying in setTags, so the caller's list can
     * change without affecting the rows.
     */
    private final List<String> tags = new ArrayList<>();
    /**
     * Index into tags of the checked chip, or NO_POSITION while nothing is chosen.
     */
    private int selected = RecyclerView.NO_POSITION;

    public void setTags(List<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
        // Cleared because an old index could name a different tag, or fall past the end, in the
        // new list.
        selected = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    /** Null until the user picks a category. */
    public String getSelectedTag() {
        return selected == RecyclerView.NO_POSITION ? null : tags.get(selected);
    }

    @NonNull
    @Override
    public TagHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TagHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TagHolder holder, int position) {
        holder.chip.setText(tags.get(position));
        // The checked state always comes from selected rather than the chip's own toggle, since a
        // recycled holder may carry another row's state.
        holder.chip.setChecked(position == selected);
        holder.chip.setOnClickListener(v -> {
            // The position is read when the click happens rather than captured at bind time, so it
            // reflects any change in the list since then.
            selected = holder.getAdapterPosition();
            // A full redraw so the chip that was checked before rebinds as unchecked.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    static class TagHolder extends RecyclerView.ViewHolder {
        final Chip chip;

        TagHolder(View itemView) {
            super(itemView);
            chip = itemView.findViewById(R.id.chip_tag);
        }
    }
}
