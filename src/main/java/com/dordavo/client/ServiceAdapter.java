/*
 * Binds a list of service DTOs to RecyclerView cards. onCreateViewHolder inflates a card, and
 * ServiceHolder looks up its three text views once. onBindViewHolder then fills those views from
 * the item at the given position. The adapter keeps the caller's list by reference, and updateData
 * swaps in a whole new list and redraws every row.
 */
package com.dordavo.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.client.network.ServiceItemDto;

import java.util.List;

/**
 * The cards of the services catalogue: name, price and lead.
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceHolder> {
    /**
     * The list is held, not copied, so a caller's later edits to it show only after a notify call;
     * getItemCount and onBindViewHolder read it directly.
     */
    private List<ServiceItemDto> items;

    public ServiceAdapter(List<ServiceItemDto> items) {
        this.items = items;
    }

    public void updateData(List<ServiceItemDto> newItems) {
        items = newItems;
        // No diff is computed, so every visible row rebinds from the new list.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ServiceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceHolder holder, int position) {
        ServiceItemDto item = items.get(position);
        holder.name.setText(item.getName());
        // The price is getBasePrice's string form followed by a space and the ruble sign, so a
        // base price of 1500 shows as "1500 ₽".
        holder.price.setText(item.getBasePrice() + " ₽");
        holder.description.setText(item.getShortLead());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ServiceHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;
        final TextView description;

        ServiceHolder(View itemView) {
            super(itemView);
            // The lookups run once per holder, so rebinding a recycled card only sets text.
            name = itemView.findViewById(R.id.service_name);
            price = itemView.findViewById(R.id.service_price);
            description = itemView.findViewById(R.id.service_description);
        }
    }
}
