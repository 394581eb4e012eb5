package com.lorbetix.conferencia.sync;

import android.net.Uri;
import android.provider.BaseColumns;

public class FeedContract {
    public static String authority = "";
    public Uri contentUri=Uri.parse("content://"+authority);

    public FeedContract(String providerAuthority){
        // Sets the static authority shared by every instance, then rebuilds this instance's URI
        // from it.
        authority=providerAuthority;
        contentUri=Uri.parse("content://"+authority);
    }

    public class Entry implements BaseColumns {
    }
}
