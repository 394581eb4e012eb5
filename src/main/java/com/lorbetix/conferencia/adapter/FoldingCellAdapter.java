/*
 * Feeds FAQ entries into a list of FoldingCell rows. Each row shows the question twice and the
 * answer rendered from HTML. Because cells are recycled, expanded state is kept by position in
 * expandedPositions rather than on the views. toggleExpanded flips a position in that set, and
 * getView folds or unfolds a reused cell to match it before filling in the text.
 */
package com.lorbetix.conferencia.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.model.Faq;
import com.ramotion.foldingcell.FoldingCell;

import java.util.HashSet;
import java.util.List;

public class FoldingCellAdapter extends ArrayAdapter<Faq> {

    /**
     * Keyed by adapter position, not by item, and changed only through toggleExpanded.
     */
    private HashSet<Integer> expandedPositions = new HashSet<>();

    public FoldingCellAdapter(Context context, List<Faq> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Faq item = getItem(position);
        FoldingCell cell = (FoldingCell) convertView;
        ViewHolder viewHolder;
        if (cell == null) {
            viewHolder = new ViewHolder();
            LayoutInflater vi = LayoutInflater.from(getContext());
            cell = (FoldingCell) vi.inflate(R.layout.cell, parent, false);
            viewHolder.questionView = (TextView) cell.findViewById(R.id.question);
            viewHolder.answerView = (TextView) cell.findViewById(R.id.answer);
            viewHolder.secondQuestionView = (TextView) cell.findViewById(R.id.question_two);
            cell.setTag(viewHolder);
        } else {
            // Only recycled cells are reset here: unfold(true) for positions in expandedPositions,
            // fold(true) for all others. Newly inflated cells keep the layout's initial state.
            if (expandedPositions.contains(position))
                cell.unfold(true);
            else
                cell.fold(true);
            viewHolder = (ViewHolder) cell.getTag();
        }

        // For a null item, the cell is returned with whatever text it held before.
        if (null == item) return cell;

        // Html.FROM_HTML_MODE_COMPACT and the two-argument fromHtml exist only from API 24 (N).
        // Older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewHolder.answerView.setText(Html.fromHtml(item.getAnswer(),
                    Html.FROM_HTML_MODE_COMPACT));
        } else {
            viewHolder.answerView.setText(Html.fromHtml(item.getAnswer()));
        }
        viewHolder.questionView.setText(item.getQuestion());
        // The same question text goes into both question and question_two.
        viewHolder.secondQuestionView.setText(item.getQuestion());

        return cell;
    }

    /**
     * Returns the new state: true if the position was just added (now expanded), false if it was
     * removed. For example, toggleExpanded(3) called twice returns true and then false. It only
     * changes the set and touches no view.
     */
    public final boolean toggleExpanded(int index) {
        if (expandedPositions.contains(index)) {
            expandedPositions.remove(index);
            return false;
        }

        expandedPositions.add(index);
        return true;
    }

    private static class ViewHolder {
        TextView questionView;
        TextView answerView;
        TextView secondQuestionView;
    }
}
