/*
 * Lists ErrorCause entries as radio buttons and keeps a single selection as an adapter position.
 * setList filters and replaces the list. Tapping a button stores its position and rebinds every
 * row, so only that row stays checked. getSelected, getSelectedIndex and clearSelection read or
 * reset that position.
 */
package com.lorbetix.conferencia.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.ErrorCause;
import com.lorbetix.conferencia.model.User;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Keep
public class RadiobuttonAdapter extends RecyclerView.Adapter<RadiobuttonAdapter.ViewHolder> {

    private Context context;
    private List<ErrorCause> offersList = new LinkedList<>();
    /**
     * NO_POSITION means no row is selected.
     */
    private int lastSelectedPosition = RecyclerView.NO_POSITION;
    private final User user;

    public RadiobuttonAdapter(Context context) {

        this.context = context;
        this.user = AccessData.getCurrentUser();
    }

    /**
     * A cause containing "permite ingresar" in any case is kept only when there is no current
     * user. Every other cause is kept.
     */
    public void setList(List<ErrorCause> offersList) {

        List<ErrorCause> shownCauses = new ArrayList<>();

        for (ErrorCause errorCause : offersList) {

            if (errorCause.cause.toLowerCase().contains("permite ingresar")) {

                if (user == null) {

                    shownCauses.add(errorCause);
                }
            } else {

                shownCauses.add(errorCause);
            }
        }

        this.offersList = shownCauses;
        notifyDataSetChanged();
    }

    @Override
    public RadiobuttonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.radio_item_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ErrorCause cause = offersList.get(position);
        holder.radioButton.setText(cause.cause);

        // Checks only the stored position. Because every tap rebinds all rows, the previously
        // checked row is unchecked.
        holder.radioButton.setChecked(lastSelectedPosition == position);
    }

    @Override
    public int getItemCount() {

        return offersList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public RadioButton radioButton;

        public ViewHolder(View itemView) {

            super(itemView);

            radioButton = (RadioButton) itemView.findViewById(R.id.radiobutton);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition can return NO_POSITION while a layout is pending, and
                    // that reads as no selection.
                    lastSelectedPosition = ViewHolder.this.getAdapterPosition();
                    notifyDataSetChanged();
                }
            });
        }

    }

    public ErrorCause getSelected() {

        if (lastSelectedPosition != RecyclerView.NO_POSITION) {

            return offersList.get(lastSelectedPosition);
        }

        return null;
    }

    /**
     * Returns 0 both when nothing is selected and when the first row is selected. getSelected
     * tells these apart by returning null.
     */
    public int getSelectedIndex() {

        if (lastSelectedPosition != RecyclerView.NO_POSITION) {

            return lastSelectedPosition;
        }

        return 0;
    }

    public void clearSelection() {

        lastSelectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }
}
