/*
 * Represents a conference group stored in the "GroupH" table. It links to a User, a GroupType and
 * a Language through ActiveAndroid reference columns. Identity is the server idgroup: the column
 * is unique with replace on conflict, and equals compares nothing else. Members are read back
 * through items, which finds UserGroup rows whose "GroupH" column points at this group.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

@Table(name = "GroupH")
public class Group extends Model implements Serializable {

    @Expose
    @Column(name = "idgroup", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public Long idgroup;
    @Expose
    @Column(name = "name")
    public String name;
    @Expose
    @Column(name = "isActive")
    public String isActive;
    /**
     * CASCADE means that deleting the referenced User row also removes this group row.
     */
    @Expose
    @Column(name = "iduser", onDelete = Column.ForeignKeyAction.CASCADE)
    public User iduser;
    @Expose
    @Column(name = "idgroupType")
    public GroupType idgroupType;
    @Expose
    @Column(name = "IDLanguage")
    public Language idlanguage;
    @Expose
    @Column(name = "dateCreated")
    public String dateCreated;
    /**
     * Exposed to JSON but has no column, so its value is not kept when the row is reloaded from
     * the database.
     */
    @Expose
    public boolean isEnableRecording;
    /**
     * Neither exposed nor stored, so it lives only in memory and starts false.
     */
    public boolean activeConference;
    /**
     * Stored locally but not exposed, so it stays out of exposed JSON.
     */
    @Column(name = "owner")
    public boolean owner;

    @Column(name = "ConferenceNumber")
    public String ConferenceNumber;

    @Column(name = "number")
    public String number;

    public Group() {
        this.activeConference = false;
        this.isEnableRecording = false;
    }

    @Override
    public String toString() {
        return idgroup + " " + name;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Group other = (Group) obj;
        // Two groups whose idgroup is null compare equal, for example two groups that have not yet
        // received a server id.
        if (idgroup == null) {
            if (other.idgroup != null)
                return false;
        }
        else if (!idgroup.equals(other.idgroup))
            return false;
        return true;
    }

    public List<UserGroup> items(){
        // Selects UserGroup rows by the "GroupH" column name. This string must match the column
        // name declared on UserGroup.idgroup, or the query finds no members.
        return getMany(UserGroup.class, "GroupH");
    }
}
