/*
 * Runs in the background after syncUserGroups, over server and stored copies of memberships paired
 * by UserGroup.equals. The first pass copies a changed paused flag onto the stored membership,
 * subscribing or unsubscribing the signed-in user's own membership from the group's push topic,
 * and always copies the group's name, creation date and recording flag onto the stored group. The
 * second pass refreshes each stored member user once from the phone's contacts through
 * Functions.lookupContactByPhone.
 */
package com.lorbetix.conferencia.helper;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Background pass over memberships already stored locally.
 */
class StoredMembershipsUpdate implements Runnable {
    final Functions functions;
    final List<UserGroup> storedUserGroups;
    final List<UserGroup> serverUserGroups;

    StoredMembershipsUpdate(Functions functions, List<UserGroup> serverUserGroups, List<UserGroup> storedUserGroups) {
        this.functions = functions;
        this.serverUserGroups = serverUserGroups;
        this.storedUserGroups = storedUserGroups;
    }

    @Override
    public void run() {
        User currentUser = AccessData.getCurrentUser();
        for (UserGroup userGroupNew : this.serverUserGroups) {
            int indexOfCoincidence = this.storedUserGroups.indexOf(userGroupNew);
            if (indexOfCoincidence != -1) {
                UserGroup userGroupFound = this.storedUserGroups.get(indexOfCoincidence);
                // Nothing is saved for the membership when the stored copy is null or the paused
                // flag already agrees.
                if (!(userGroupFound == null || userGroupFound.getIsPaused() == userGroupNew.getIsPaused())) {
                    userGroupFound.setIsPaused(userGroupNew.getIsPaused());
                    Log.w("firebase", "changing paused " + userGroupNew.idgroup.idgroup.toString());
                    if (userGroupNew.iduser.iduser.equals(currentUser.iduser)) {
                        if (userGroupNew.getIsPaused()) {
                            Log.w("firebase", "topic unsuscribe " + userGroupNew.idgroup.idgroup.toString());
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(userGroupNew.idgroup.idgroup.toString());
                        } else {
                            Log.w("firebase", "topic suscribe" + userGroupNew.idgroup.idgroup.toString());
                            FirebaseMessaging.getInstance().subscribeToTopic(userGroupNew.idgroup.idgroup.toString());
                        }
                    }
                    userGroupFound.save();
                }
                // The stored group is updated and saved on every match, whether or not the paused
                // flag changed.
                userGroupFound.idgroup.name = userGroupNew.idgroup.name;
                userGroupFound.idgroup.dateCreated = userGroupNew.idgroup.dateCreated;
                userGroupFound.idgroup.isEnableRecording = userGroupNew.idgroup.isEnableRecording;
                userGroupFound.idgroup.save();
            }
        }
        // Ids of users already looked up, so a user in several groups is queried once.
        List<Long> arrayList = new ArrayList();
        for (UserGroup userGroup : this.serverUserGroups) {
            int indexOfCoincidence = this.storedUserGroups.indexOf(userGroup);
            if (indexOfCoincidence != -1) {
                User dbUser = this.storedUserGroups.get(indexOfCoincidence).iduser;
                if (!arrayList.contains(dbUser.iduser)) {
                    User cUser = this.functions.lookupContactByPhone(dbUser.phoneNumber);
                    if (cUser.userName != null) {
                        if (cUser.picture != "?") {
                            dbUser.picture = cUser.picture;
                        }
                        if (!dbUser.iduser.equals(currentUser.iduser)) {
                            dbUser.userName = cUser.userName;
                        }
                        // edited is always true here, because a lookup that finds a name also sets
                        // edited.
                        dbUser.edited = cUser.edited;
                        dbUser.save();
                    }
                    arrayList.add(dbUser.iduser);
                }
            }
        }
    }
}
