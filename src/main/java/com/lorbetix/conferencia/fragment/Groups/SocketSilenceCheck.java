/*
 * Timer task that asks the activity to check the conference once more than fifteen seconds have
 * passed since the activity's createdAt time.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.util.Log;

import java.util.Date;
import java.util.TimerTask;

class SocketSilenceCheck extends TimerTask {
    final CreateGroupActivity activity;

    SocketSilenceCheck(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void run() {
        // Integer division truncates, so 15.9 seconds gives 15 and does not fire, while 16 seconds
        // fires on every run until createdAt changes.
        if ((new Date().getTime() - this.activity.createdAt.getTime()) / 1000 > 15) {
            Log.w("Thread Socket", "mas de veinte segundos sin recibir");
            this.activity.checkConference();
        }
    }
}
