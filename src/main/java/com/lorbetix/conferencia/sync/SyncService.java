/*
 * Keeps one SyncAdapter for the whole process, created under a lock, and gives its binder to the
 * sync framework.
 */
package com.lorbetix.conferencia.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    private static SyncAdapter syncAdapter;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(),
                        true);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // onCreate runs before onBind, so the adapter already exists here.
        return syncAdapter.getSyncAdapterBinder();
    }

}
