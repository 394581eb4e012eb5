/*
 * Brings the local database of groups and memberships in line with lists received from the server,
 * and fills member names and photos from the phone's contacts. syncUserGroups deletes stored
 * memberships missing from the server, stores new ones with their users, groups and push-topic
 * subscription, and hands the already stored ones to StoredMembershipsUpdate in the background.
 * Server and stored memberships are paired through UserGroup.equals, by way of List.contains and
 * indexOf. Contact lookups use the Context given to the constructor.
 */
package com.lorbetix.conferencia.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Functions {
    /**
     * Used only to reach the content resolver for contact lookups.
     */
    private Context context;
    public Functions(Context context){
        this.context = context;
    }

    /**
     * Mutates the caller's list: after the first loop it holds only memberships not yet stored.
     * Does nothing when no user is signed in, and always returns true.
     */
    public final Boolean syncUserGroups(List<UserGroup> UserGroupParam){
        Log.w("TIMING ",new Date().toString());
        Log.w("TIMING ",UserGroupParam.size() + "");
        if(AccessData.getCurrentUser() != null) {
            List<UserGroup> allUserGroupsDB = AccessData.getAllUserGroups();
            List<UserGroup> matchedData = new ArrayList<UserGroup>();
            Log.w("TIMING ","primer for");
            // Stored memberships not on the server are deleted; for the others the server copy
            // goes into matchedData and one equal entry leaves the parameter list, so only new
            // memberships remain there.
            for (UserGroup UserGroup : allUserGroupsDB) {
                if (! UserGroupParam.contains(UserGroup)) {
                    UserGroup.delete();
                } else {
                    matchedData.add(UserGroupParam.get(UserGroupParam.indexOf(UserGroup)));
                    UserGroupParam.remove(UserGroup);
                }
            }
            // all remain just add to the DB
            Log.w("TIMING ","segundo for");
            User currentUser = AccessData.getCurrentUser();
            List<Long> contactsAdded = new ArrayList<>();
            for (UserGroup UserGroup : UserGroupParam) {
                // Each new membership is stored inside its own try, so one that throws is logged
                // and skipped while the rest go on; saves made before the failure stay.
                try{
                    User searchUser = AccessData.getUserById(UserGroup.idgroup.iduser.iduser);
                    Group searchGroup = AccessData.getGroupById(UserGroup.idgroup.idgroup);
                    // A stored owner replaces the server copy; a new one gets the stored country
                    // with the same id and is saved before the group refers to it.
                    if(searchUser != null){
                        UserGroup.idgroup.iduser = searchUser;
                    }else {
                        UserGroup.idgroup.iduser.idcountry = AccessData.getCountryById(UserGroup.idgroup.iduser.idcountry.idcountry);
                        UserGroup.idgroup.iduser.save();
                    }
                    // owner marks whether the signed-in user is the group's user; when it is, the
                    // current user object itself is used.
                    if(!UserGroup.idgroup.iduser.iduser.equals(currentUser.iduser)){
                        UserGroup.idgroup.owner = false;
                    }else {
                        UserGroup.idgroup.iduser = currentUser;
                        UserGroup.idgroup.owner = true;
                    }
                    // Only the signed-in user's unpaused memberships subscribe to the group's push
                    // topic, named by the group id; a paused one unsubscribes.
                    if(UserGroup.iduser.iduser.equals(currentUser.iduser)){
                        Log.w("firebase topic submit " , UserGroup.idgroup.idgroup.toString());
                        if(UserGroup.isPaused){
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(UserGroup.idgroup.idgroup.toString());
                        }else
                            FirebaseMessaging.getInstance().subscribeToTopic(UserGroup.idgroup.idgroup.toString());
                    }//fin al que estoy suscrito

                    // A stored group takes the server's name and recording flag and replaces the
                    // server copy; a new group gets its language and type resolved to stored rows
                    // and is saved.
                    if(searchGroup != null){
                        searchGroup.name = UserGroup.idgroup.name;
                        searchGroup.isEnableRecording = UserGroup.idgroup.isEnableRecording;
                        searchGroup.save();
                        UserGroup.idgroup = searchGroup;
                    }
                    else {
                        UserGroup.idgroup.idlanguage = AccessData.getLanguageById(UserGroup.idgroup.idlanguage.idlanguage);
                        UserGroup.idgroup.idgroupType = AccessData.getGroupTypeById(UserGroup.idgroup.idgroupType.idgroupType);
                        UserGroup.idgroup.save();
                    }
                    // A stored member user becomes the membership's user and its name the contact
                    // name; a new one only gets its country resolved here and is saved in the
                    // contact step below.
                    searchUser = AccessData.getUserById(UserGroup.iduser.iduser);
                    if(searchUser != null) {
                        searchUser.save();
                        UserGroup.contactName = searchUser.userName;
                        UserGroup.iduser = searchUser;
                    }else
                        UserGroup.iduser.idcountry = AccessData.getCountryById(UserGroup.iduser.idcountry.idcountry);

                    // Contacts are queried once per user id per call; a match copies its photo,
                    // its name unless the user is the signed-in one, and sets edited, before the
                    // user is saved.
                    if(!contactsAdded.contains(UserGroup.iduser.iduser)){
                        Log.w("TIMING entrando",UserGroup.iduser.userName +" " +UserGroup.iduser.iduser + " " + new Date().toString());
                        User cUser = lookupContactByPhone(UserGroup.iduser.phoneNumber);
                        Log.w("TIMING encontrado",UserGroup.iduser.userName +" " +UserGroup.iduser.iduser + " " + new Date().toString());
                        if (cUser.userName != null) {
                            if (cUser.picture != "?")
                                UserGroup.iduser.picture = cUser.picture;
                            if (!UserGroup.iduser.iduser.equals(currentUser.iduser))
                                UserGroup.iduser.userName = cUser.userName;
                            UserGroup.iduser.edited = true;
                        }
                        UserGroup.iduser.save();
                        contactsAdded.add(UserGroup.iduser.iduser);
                    }
                    UserGroup.save();
                }catch(Exception ex){
                    Log.e("opla",ex.getMessage());
                }
            }
            // all remain that doesn't have users
            Log.w("TIMING ","tercer for " + matchedData.size());
            // Any stored group whose items() list is empty is deleted at this point.
            List<Group> allGroups = AccessData.getAllGroups();
            for(Group group:allGroups){
                if(group.items().size() == 0)
                    group.delete();
            }
            // Stored memberships are updated off the calling thread without waiting;
            // allUserGroupsDB still holds the entries deleted above.
            AsyncTask.execute(new StoredMembershipsUpdate(this, matchedData, allUserGroupsDB));
        }
        Log.w("TIMING END",new Date().toString());
        return true;

    }

    /**
     * Copies only the paused flag and user status onto equal stored memberships; new ones are
     * ignored and stored ones missing from the list are kept. Removes matched entries from the
     * caller's list, prunes groups with empty items(), and always returns true.
     */
    public static Boolean updateUserGroupStatus(List<UserGroup> UserGroupParam){
        if( AccessData.getCurrentUser()!= null) {
            List<UserGroup> allUserGroupsDB = AccessData.getAllUserGroups();
            List<UserGroup> matchedData = new ArrayList<>();
            for (UserGroup UserGroup : allUserGroupsDB) {
                if (UserGroupParam.contains(UserGroup)) {
                    matchedData.add(UserGroupParam.get(UserGroupParam.indexOf(UserGroup)));
                    UserGroupParam.remove(UserGroup);
                }
            }
            for (UserGroup userGroupNew : matchedData) {
                UserGroup userGroupFound = allUserGroupsDB.get(allUserGroupsDB.indexOf(userGroupNew));
                if (userGroupFound != null) {
                    userGroupFound.setIsPaused(userGroupNew.getIsPaused());
                    userGroupFound.setUserStatus(userGroupNew.getUserStatus());
                    userGroupFound.save();
                }
            }
            for (Group group : AccessData.getAllGroups()) {
                if (group.items().size() == 0)
                    group.delete();
            }
        }
        return true;
    }

    /**
     * Stores the server's member list of one stored group as syncUserGroups stores memberships:
     * stored users are reused (their name becomes the contact name), new users are saved with
     * their country resolved, and new memberships are saved. Stored memberships only take the
     * paused flag, and those missing from the list are deleted.
     */
    public static void saveMembers(List<UserGroup> members) {
        // An empty list returns at once, since the group is taken from the first member and every
        // member is treated as belonging to it.
        if (members.size() == 0)
            return;
        Group group = AccessData.getGroupById(members.get(0).idgroup.idgroup);
        for (UserGroup storedMember : AccessData.getUserGroupsForGroup(group)) {
            if (!members.contains(storedMember))
                storedMember.delete();
        }
        for (UserGroup member : members) {
            User user = AccessData.getUserById(member.iduser.iduser);
            if (user != null) {
                member.contactName = user.userName;
            } else {
                user = member.iduser;
                user.idcountry = AccessData.getCountryById(user.idcountry.idcountry);
                user.save();
            }
            UserGroup storedMember = AccessData.getUserGroupByGroupAndUser(group.getId(), user.getId());
            if (storedMember == null) {
                member.idgroup = group;
                member.iduser = user;
                member.save();
            } else {
                storedMember.setIsPaused(member.getIsPaused());
                storedMember.save();
            }
        }
    }

    /**
     * Returns a new User, never null: on a contact match its name, photo URI (possibly null) and
     * edited = true are filled; otherwise only picture is set, to "?". The number is first cut to
     * its last 10 characters, e.g. "+15551234567" becomes "5551234567"; 8- or 10-character numbers
     * pass unchanged, other shorter ones become empty. Any error, a failed query included, is
     * swallowed and gives the no-match result.
     */
    public final User lookupContactByPhone(String phoneNumber) {
        System.gc();
        User theUser = new User();
        theUser.picture = "?";
        phoneNumber = FunctionHelper.trimPhoneNumber(phoneNumber);
        try {
            Cursor cursor = null;
            try {
                Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                cursor  = context.getContentResolver().query(phoneLookupUri,
                        new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_URI, ContactsContract.PhoneLookup.DISPLAY_NAME},
                        null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        String photoUri = null;
                        if(cursor.getColumnCount() > 0)
                            photoUri = cursor.getString(1);
                        theUser.userName = name;
                        theUser.picture = photoUri;
                        theUser.edited = true;
                    }
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }catch(Throwable t){}
        return theUser;
    }
}
