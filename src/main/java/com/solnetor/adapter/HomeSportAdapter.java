/*
 * A RecyclerView adapter that turns each ItemSport in the list into a row_sport_item row. Each row
 * shows the sport name and an image loaded through Picasso, and shows or hides a premium badge.
 * Every bind resets the row's layout params and margins. A tap sends the row's current adapter
 * position and the stored click listener to PopUpAds.showInterstitialAds. The listener stays null
 * until setOnItemClickListener is called.
 */
package com.solnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.solnetor.app.R;
import com.solnetor.item.ItemSport;
import com.solnetor.util.PopUpAds;
import com.solnetor.util.RvOnClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HomeSportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<ItemSport> dataList;
    private final Context mContext;

    private RvOnClickListener clickListener;


    public HomeSportAdapter(Context context, ArrayList<ItemSport> dataList) {
        this.dataList = dataList;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sport_item, parent, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ItemRowHolder itemRowHolder = (ItemRowHolder) holder;
        // The position comes from RecyclerView and always lies within getItemCount, so this call
        // relies on dataList being non-null here.
        final ItemSport singleItem = dataList.get(position);
        itemRowHolder.text.setText(singleItem.getSportName());


        // Fresh WRAP_CONTENT params replace whatever the inflated layout set, on every bind. The
        // right and bottom margins equal the item_space dimension, and the left and top margins
        // are zero.
        ConstraintLayout.LayoutParams rowParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );

        int margin = (int) mContext.getResources().getDimension(R.dimen.item_space);
        rowParams.setMargins(0,
                0,
                margin, margin);

        itemRowHolder.rootLayout.setLayoutParams(rowParams);

        // getSportImage() must not be null, or isEmpty() throws.
        if (!singleItem.getSportImage().isEmpty()) {
            Picasso.get()
                    .load(singleItem.getSportImage())
                    .placeholder(R.drawable.place_holder_show)
                    .into(itemRowHolder.image);
        } else {
            // A recycled holder may still have a Picasso load pending for an earlier item.
            // Cancelling it first stops that image from landing in this row after it has been
            // cleared.
            Picasso.get().cancelRequest(itemRowHolder.image);
            itemRowHolder.image.setImageDrawable(null);
        }

        itemRowHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, so it
                // reflects moves made since then. If the row has been removed, RecyclerView
                // reports NO_POSITION (-1).
                PopUpAds.showInterstitialAds(mContext, itemRowHolder.getBindingAdapterPosition(), clickListener);
            }
        });

        // Both branches set the visibility because holders are reused. If only one branch set it,
        // a badge from a premium item could stay visible on a regular one.
        if (singleItem.isPremium()) {
            itemRowHolder.ivPremium.setVisibility(View.VISIBLE);
        } else {
            itemRowHolder.ivPremium.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never reached.
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * clickListener is read only when a row is tapped, so it can be set before or after the rows
     * are bound.
     */
    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class ItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;

        ImageView ivPremium;

        ConstraintLayout rootLayout;


        ItemRowHolder(View itemView) {
            super(itemView);
            // The image and text IDs come from a different library's R class, not the app's R.
            // row_sport_item must use those IDs, or these fields end up null.
            this.image = itemView.findViewById(com.payu.ui.R.id.image);
            this.text = itemView.findViewById(com.payu.ui.R.id.text);
            this.ivPremium = itemView.findViewById(R.id.ivPremium);
            this.rootLayout = itemView.findViewById(R.id.rootView);
        }

    }
}
