/*
 * Shows a list of titles in a RecyclerView. Each row is inflated from item_contact_list with a
 * fresh ViewPagerAdapter attached to its pager. Items are held as Objects but cast to String when
 * bound, so every element must be a String.
 */
package com.lorbetix.conferencia.adapter;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.tools.RecyclerViewScrollable.ViewPagerAdapter;

import java.util.List;

public class ListSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Object> items;

    public ListSettingAdapter(List<Object> items) {
        this.items = items;
    }

    public interface OnItemClickListener {
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

       TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);

            // The title is found by the platform text1 id inside item_contact_list.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position becomes its own view type, so a holder is only reused for the same
        // position; e.g. 5 items create 5 types.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_list, parent, false);


        ViewPagerAdapter adapterViewPager = new ViewPagerAdapter();
        ViewPager pager = (ViewPager) itemView.findViewById(R.id.viewPager);
        pager.setAdapter(adapterViewPager);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;

        // An item that is not a String throws ClassCastException here.
        final String titleStr =  (String) items.get(position);

        viewHolder.titleView.setText(titleStr);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
