/*
 * Links one User to one Group as a membership row, together with a contact name, pause state and
 * status. It has no table annotation, so ActiveAndroid names the table after the class.
 * Group.items finds these rows through the "GroupH" column. Equality uses the group and user pair,
 * which compare by idgroup and phone number respectively.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.google.gson.annotations.Expose;

public class UserGroup extends Model{


    /**
     * userStatus starts empty and isPaused false, so the getters return non-null values before
     * anything is set.
     */
    public UserGroup() {
        this.userStatus = "";
        this.isPaused = false;
        this.onCall = false;
    }

    /**
     * CASCADE removes this membership when its User row is deleted; the GroupH column below does
     * the same when its Group row is deleted.
     */
    @Column(name = "iduser", onDelete = Column.ForeignKeyAction.CASCADE)
    @Expose
    public User iduser;
    @Column(name = "GroupH", onDelete = Column.ForeignKeyAction.CASCADE)
    @Expose
    public Group idgroup;
    /**
     * Unique with replace on conflict, so saving a membership with a known iduserGroup overwrites
     * the existing row.
     */
    @Column(name = "iduserGroup", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Expose
    public Integer iduserGroup;
    @Column(name = "isactive")
    @Expose
    public String isActive;

    @Column(name = "contactName")
    @Expose
    public String contactName;

    @Column(name = "isPaused")
    @Expose
    public Boolean isPaused;

    @Column(name = "userStatus")
    @Expose
    public String userStatus;

    /**
     * onCall and needsSync are neither stored nor exposed, so they reset to false whenever the row
     * is reloaded.
     */
    public boolean onCall;

    public boolean needsSync;

    @Column(name = "dateCreated")
    public String dateCreated;


    @Override
    public String toString() {
        return "Class [isActive = "+isActive+", User = "+iduser+", contactName = "+contactName+", Group = "+idgroup+"]";
    }

    public Integer getIduserGroup() {
        return iduserGroup;
    }

    public void setIduserGroup(Integer iduserGroup) {
        this.iduserGroup = iduserGroup;
    }

    @Override
    public boolean equals(final Object obj) {
        // The null check comes first, so a null argument returns false before any field is read.
        if(obj == null){
            return false;
        }
        if (this == obj)
            return true;
        if (getClass() != obj.getClass())
            return false;
        final UserGroup other = (UserGroup) obj;
        // A null group or a null user on both sides counts as a match.
        if (idgroup == null) {
            if (other.idgroup != null)
                return false;
        }
        else if (!idgroup.equals(other.idgroup))
            return false;
        if (iduser == null) {
            if (other.iduser != null)
                return false;
        }
        else if (!iduser.equals(other.iduser))
            return false;
        return true;
    }

    public Boolean getIsPaused() {
        return isPaused;
    }

    public void setIsPaused(Boolean isPaused) {
        this.isPaused = isPaused;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }
}
