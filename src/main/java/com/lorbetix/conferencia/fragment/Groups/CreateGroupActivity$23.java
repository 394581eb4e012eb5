package com.lorbetix.conferencia.fragment.Groups;

import android.support.v7.widget.TooltipCompat;
import android.view.View;

import com.lorbetix.conferencia.R;

class CreateGroupActivity$23 implements View.OnClickListener {
    final View val$anchor;
    final CreateGroupActivity this$0;

    CreateGroupActivity$23(CreateGroupActivity createGroupActivity, View view) {
        this.this$0 = createGroupActivity;
        this.val$anchor = view;
    }

    @Override
    public void onClick(View view) {
        // The tooltip is set on the anchor given at construction, not on the clicked view, before
        // mute is toggled.
        TooltipCompat.setTooltipText(this.val$anchor, this.this$0.context.getResources().getText(R.string.munSilence));
        this.this$0.toggleMute(view);
    }
}
