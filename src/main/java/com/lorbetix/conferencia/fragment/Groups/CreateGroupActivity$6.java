package com.lorbetix.conferencia.fragment.Groups;

import android.view.MotionEvent;
import android.view.View;

class CreateGroupActivity$6 implements View.OnTouchListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$6(CreateGroupActivity c) {
        this.this$0 = c;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch collapses the fab toolbar, except while a conference is active.
        if (!this.this$0.inConference) {
            this.this$0.fabToolbar.contractFab();
        }
        // Returning false leaves the touch unconsumed, so the view still gets its normal handling.
        return false;
    }
}
