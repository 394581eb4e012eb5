/*
 * Touch listener that calls contractFab on the activity's fabToolbar on every touch while the
 * activity's inConference flag is false.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.view.MotionEvent;
import android.view.View;

class ContractFabTouchListener implements View.OnTouchListener {
    final CreateGroupActivity activity;

    ContractFabTouchListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!this.activity.inConference) {
            this.activity.fabToolbar.contractFab();
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it.
        return false;
    }
}
