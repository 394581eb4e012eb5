/*
 * Click handler for the mute control: it sets the anchor's tooltip to the munSilence string, then
 * lets the activity toggle mute for the clicked view.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.support.v7.widget.TooltipCompat;
import android.view.View;

import com.lorbetix.conferencia.R;

class MuteClickListener implements View.OnClickListener {
    final View anchor;
    final CreateGroupActivity activity;

    MuteClickListener(CreateGroupActivity createGroupActivity, View anchor) {
        this.activity = createGroupActivity;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View view) {
        // The tooltip goes on the anchor given at construction, which need not be the clicked
        // view.
        TooltipCompat.setTooltipText(this.anchor, this.activity.context.getResources().getText(R.string.munSilence));
        this.activity.toggleMute(view);
    }
}
