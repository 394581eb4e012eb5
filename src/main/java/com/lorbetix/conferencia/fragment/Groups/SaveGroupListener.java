/*
 * Dialog button listener that hands a click on its button to the activity's saveGroup method.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class SaveGroupListener implements DialogInterface.OnClickListener {
    final CreateGroupActivity activity;

    SaveGroupListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.saveGroup();
    }
}
