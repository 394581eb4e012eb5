/*
 * Forwards a button click to the activity's sendSms method, passing along the view that was
 * clicked.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.view.View;

class SmsClickListener implements View.OnClickListener {
    final CreateGroupActivity activity;

    SmsClickListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.sendSms(view);
    }
}
