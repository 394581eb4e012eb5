/*
 * Shows the labels from the settingsnologin string array as a divided RecyclerView list and opens
 * a screen for the tapped label. The inner adapter binds each label, picks its icon by matching
 * the exact label text, and hands taps to the OnItemClickListener that onActivityCreated sets.
 * That listener animates the tapped row, then matches the same labels to start the plan, share,
 * review, error, FAQ or terms screen. The labels in the resource array must equal the case strings
 * exactly. An entry with no match gets no icon set and opens nothing.
 */
package com.lorbetix.conferencia.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.tools.DividerItemDecoration;

import java.util.ArrayList;

public class HelpOptionFragment extends BaseFragment {

    public Context context;
    private final int apiUrlRes = R.string.APIURL;

    @Override
    public final int getTitleRes() {
        return R.string.empty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.option_help_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // Each array entry is copied into list in order. The adapter reads that same list, so row
        // order and text follow the resource array.
        String[] options = getResources().getStringArray(R.array.settingsnologin);
        final ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < options.length; i++) {
            list.add(options[i]);
        }
        RecyclerView mRecyclerView = (RecyclerView)getActivity().findViewById(R.id.listview);
        // Draws vertical-list dividers between rows, and the linear layout manager stacks rows top
        // to bottom.
        final RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Assign adapter to RecyclerView
        final StableArrayAdapter adapter = new StableArrayAdapter(R.layout.option_list_item, list);
        // The listener must be set before any row can be clicked, since each row's click handler
        // calls it with no null check.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public final void onItemClick(final View view, final String item) {
                // The switch runs in withEndAction, so navigation waits until the 200 ms animation
                // on the tapped row has finished.
                view.animate().setDuration(200).alpha(0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Matching is on the label text itself, with é written as a
                                // Unicode escape. A resource entry that differs by even one
                                // character falls through and opens nothing.
                                switch (item) {
                                    case "Suscripciones" :
                                        Intent intent = new Intent(getActivity(), PlanActivity.class);
                                        startActivity(intent);
                                        break;
                                    case "Compartir" :
                                        // Sends the shareUrl string as plain text through a system
                                        // chooser titled with the app name.
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareUrl));
                                        shareIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.app_name)));
                                        break;
                                    case "Sugerencias" :
                                        Intent intentsuggestion = new Intent(getActivity(), ReviewActivity.class);
                                        startActivity(intentsuggestion);
                                        break;
                                    case "Reportar Falla" :
                                        Intent intentfault = new Intent(getActivity(), ErrorActivity.class);
                                        startActivity(intentfault);
                                        break;
                                    case "Preguntas Frecuentes" :
                                        Intent faqIntent = new Intent(getActivity(), FaqActivity.class);
                                        startActivity(faqIntent);
                                        break;
                                    case "Aviso de Privacidad" :
                                        // The three TermsActivity cases pass the tapped label as
                                        // optionExtra, so TermsActivity can tell which of them was
                                        // chosen.
                                        Intent privacyIntent = new Intent(getActivity(), TermsActivity.class);
                                        privacyIntent.putExtra(TermsActivity.optionExtra, item);
                                        startActivity(privacyIntent);
                                        break;
                                    case "Acerca de" :
                                        Intent aboutIntent = new Intent(getActivity(), TermsActivity.class);
                                        aboutIntent.putExtra(TermsActivity.optionExtra, item);
                                        startActivity(aboutIntent);
                                        break;
                                    case "T\u00e9rminos y Condiciones" :
                                        Intent termsIntent = new Intent(getActivity(), TermsActivity.class);
                                        termsIntent.putExtra(TermsActivity.optionExtra, item);
                                        startActivity(termsIntent);
                                        break;
                                }

                            }
                        })
                        .alpha(1);
            }
        });
        mRecyclerView.setAdapter(adapter);

    }



    /**
     * Adapter over the option labels. It keeps the given list by reference and one click listener
     * shared by all rows.
     */
    class StableArrayAdapter extends RecyclerView.Adapter {
        private final ArrayList<String> items;
        int layoutResId = R.layout.option_list_item;
        OnItemClickListener clickListener;

        public StableArrayAdapter(int textViewResourceId, ArrayList<String> objects) {
            items = objects;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public final void setOnItemClickListener(final OnItemClickListener listener) {
            clickListener = listener;
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Every row inflates option_list_item, whose text1 and imageView views ViewHolder
            // expects.
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.option_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            final String item = items.get(position);
            viewHolder.titleView.setText(item);
            // A new listener is set on each bind and captures this position's label, so a recycled
            // row reports the label it now shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(v, item);
                }
            });
            // Picks the row icon from the same label strings the fragment's click switch uses; the
            // two switches must list the same labels.
            switch (item) {
                case "Suscripciones" :
                    viewHolder.iconView.setImageResource(R.drawable.suscripcion);
                    break;
                case "Sugerencias" :
                    viewHolder.iconView.setImageResource(R.drawable.suggestion);
                    break;
                case "Compartir" :
                    viewHolder.iconView.setImageResource(R.drawable.share_help);
                    break;
                case "Reportar Falla" :
                    viewHolder.iconView.setImageResource(R.drawable.bug_report);
                    break;
                case "T\u00e9rminos y Condiciones" :
                    viewHolder.iconView.setImageResource(R.drawable.terms);
                    break;
                case "Aviso de Privacidad" :
                    viewHolder.iconView.setImageResource(R.drawable.privacyi);
                    break;
                case "Acerca de" :
                    viewHolder.iconView.setImageResource(R.drawable.about);
                    break;
                case "Preguntas Frecuentes" :
                    viewHolder.iconView.setImageResource(R.drawable.faq);
                    break;
            }

        }



    }

    /**
     * Looks up the title and icon views once per inflated row, so binding only has to set their
     * content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;


        public ViewHolder(View v) {
            super(v);

            titleView = (TextView)v.findViewById(R.id.text1);
            iconView = (ImageView)v.findViewById(R.id.imageView);
        }

    }

    /**
     * Callback from the adapter to the fragment. It receives the tapped row view and that row's
     * label.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, String item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
