/*
 * Wraps another RecyclerView adapter and inserts header rows, titled by Section entries, between
 * its items. setSections sorts the sections and gives each header its position in the combined
 * list. toWrappedPosition and toSectionedPosition convert between combined and wrapped positions
 * by counting headers. View type 0 marks headers, and wrapped types are shifted up by one so the
 * two never clash. An observer forwards the wrapped adapter's changes at shifted positions and
 * updates hasItems, which hides every row, headers included, while the wrapped adapter is empty.
 */
package com.lorbetix.conferencia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbetix.conferencia.R;

import java.util.Arrays;
import java.util.Comparator;

public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;

    /**
     * firstPosition is the wrapped item the header comes before. sectionPosition is filled in by
     * setSections with the header's own position in the combined list.
     */
    public static class Section {
        int firstPosition;
        int sectionPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public SectionViewHolder(View view,int textResourceId) {
            super(view);

            titleView = (TextView) view.findViewById(textResourceId);
        }
    }

    private static final int SECTION_TYPE = 0;

    /**
     * Starts true, so headers show before the first change event even if the wrapped adapter is
     * empty.
     */
    private boolean hasItems = true;

    private LayoutInflater inflater;

    private RecyclerView.Adapter wrappedAdapter;
    private SparseArray<Section> sections = new SparseArray<>();

    private int sectionLayoutId;
    private int sectionTextId;

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionLayoutId, int sectionTextId, RecyclerView.Adapter baseAdapter) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.sectionLayoutId = sectionLayoutId;
        this.sectionTextId = sectionTextId;

        this.wrappedAdapter = baseAdapter;

        this.context = context;

        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                // The headers inside the range are rebound with it.
                int start = toSectionedPosition(positionStart);
                notifyItemRangeChanged(start, toSectionedPosition(positionStart + itemCount - 1) + 1 - start);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                // The count passes through unchanged because no headers are added. Only the start
                // is shifted past the headers before it.
                notifyItemRangeInserted(toSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                notifyItemRangeRemoved(toSectionedPosition(positionStart), itemCount);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {

            View view = LayoutInflater.from(context)
                    .inflate(sectionLayoutId, parent, false);
            return new SectionViewHolder(view,sectionTextId);
        }

        // Undoes the +1 shift that getItemViewType applied before asking the wrapped adapter.
        return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionPosition(position))
            ((SectionViewHolder) holder).titleView.setText(sections.get(position).title);
        else
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionPosition(position)
            ? SECTION_TYPE
                : wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }

    /**
     * Sorts the given array in place by firstPosition. Each header's combined position is its
     * firstPosition plus the number of earlier headers: firstPositions 0 and 3 give headers at 0
     * and 4. Two sections with the same firstPosition get consecutive header positions.
     */
    public final void setSections(Section[] sections) {
        this.sections.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section section, Section section2) {
                if(section.firstPosition == section2.firstPosition)
                    return 0;

                return section.firstPosition < section2.firstPosition
                        ? -1 : 1;
            }
        });

        int offset = 0;
        for (Section section : sections) {
            section.sectionPosition = section.firstPosition + offset;
            this.sections.append(section.sectionPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Subtracts the headers at or before the position. With headers at 0 and 4, combined position
     * 5 maps to 5 - 2 = 3. A header position gives NO_POSITION.
     */
    private int toWrappedPosition(int sectionPosition) {
        if(isSectionPosition(sectionPosition))
            return RecyclerView.NO_POSITION;

        int offset = 0;
        for (int i = 0; i < sections.size(); ++i) {
            if(sections.valueAt(i).sectionPosition > sectionPosition)
                break;
            --offset;
        }
        return sectionPosition + offset;
    }

    /**
     * Adds the number of headers at or before the wrapped position. For headers before wrapped
     * items 0 and 3, wrapped 3 maps to 3 + 2 = 5.
     */
    private int toSectionedPosition(int wrappedPosition) {
        int offset = 0;
        for (int i = 0; i < sections.size(); ++i) {
            if (sections.valueAt(i).firstPosition > wrappedPosition)
                break;
            ++offset;
        }
        return wrappedPosition + offset;
    }

    private boolean isSectionPosition(int position) {
        return sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // A header's id is Integer.MAX_VALUE minus its index among headers, so the second header
        // gets Integer.MAX_VALUE - 1.
        return isSectionPosition(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : wrappedAdapter.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemCount() {
        // Headers are counted only while the wrapped adapter has items, so an empty wrapped list
        // shows no headers at all.
        return (hasItems)
                ? wrappedAdapter.getItemCount() + sections.size()
                : 0;
    }

}
