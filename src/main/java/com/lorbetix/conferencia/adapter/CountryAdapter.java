/*
 * Binds Country items to a spinner. The closed spinner shows "+" and the selected item's areaCode
 * in a spinner_item row that is reused through a ViewHolder. Each dropdown row shows the item's
 * description in the platform dropdown layout, because getDropDownView hands off to getCustomView.
 */
package com.lorbetix.conferencia.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.model.Country;

import java.util.List;

@Keep
public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context, int resource, List<Country> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Country item = getItem(position);
        // A null item leaves the reused label showing its previous text. For an areaCode of 34 the
        // label reads "+34".
        if (item != null) holder.label.setText("+" + item.areaCode);
        return convertView;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // convertView is replaced on every call, so each dropdown row is inflated anew and never
        // reused.
        convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        ((TextView)convertView.findViewById(android.R.id.text1)).setText(getItem(position).description);
        return convertView;
    }

    /**
     * Caches the text1 label on the closed-spinner view through setTag, so getView skips
     * findViewById when a view is reused.
     */
    private static class ViewHolder {
        private TextView label;
    }
}
