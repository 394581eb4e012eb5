/*
 * Runnable that tells the activity's talking adapter its data changed so the list redraws; adapter
 * updates belong on the UI thread.
 */
package com.lorbetix.conferencia.fragment.Groups;

class TalkingListRefresh implements Runnable {
    final CreateGroupActivity activity;

    TalkingListRefresh(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void run() {
        this.activity.talkingAdapter.notifyDataSetChanged();
    }
}
