/*
 * Runnable that sets the silence icon on the activity's screen to match whether the current user's
 * group membership is paused.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.widget.ImageView;

import com.lorbetix.conferencia.R;

class SilenceIconUpdate implements Runnable {
    /**
     * The constructor leaves this unset, so it must be assigned before run is called.
     */
    CreateGroupActivity activity;

    SilenceIconUpdate() {
    }

    @Override
    public void run() {
        // The view is looked up on every run.
        ImageView imageView = this.activity.findViewById(R.id.silenceGroupIcon);
        if (this.activity.currentUserGroup.getIsPaused()) {
            imageView.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.phonecallall));
        } else {
            imageView.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.phone_call_in));
        }
    }
}
