/*
 * Models a user in the "User" table, with a unique server iduser that replaces the old row on
 * conflict, a Country reference and a link to a Group. Several columns, such as needsSync,
 * talking, recording and edited, are stored locally without @Expose. equals and hashCode both use
 * only phoneNumber, so users match by phone number alone, and two users with null numbers are
 * equal.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

@Table(name = "User")
public class User extends Model implements Serializable {

    @Expose
    @Column(name = "iduser", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public Long iduser;

    @Expose
    @Column(name = "email")
    public String email;
    /**
     * Private, and reached only through getPassword and setPassword, yet still exposed and stored
     * like the public fields.
     */
    @Expose
    @Column(name= "password")
    private String password;
    @Column(name= "userName")
    @Expose
    public String userName;
    @Expose
    @Column(name = "isActive")
    public String isActive;
    @Expose
    @Column(name = "idcountry")
    public Country idcountry;
    @Expose
    @Column(name = "version")
    public String version;
    @Expose
    @Column(name = "telcelSubscriberType")
    public String telcelSubscriberType;
    @Expose
    @Column(name = "dateCreated")
    public String dateCreated;
    @Expose
    @Column(name = "dateUpdated")
    public String dateUpdated;
    /**
     * Starts as an empty string instead of null.
     */
    @Expose
    @Column(name = "userType")
    public String userType = "";
    /**
     * Private reference to a Group row, stored under the "GroupH" column and read and set through
     * getGroup and setGroup.
     */
    @Column(name = "GroupH")
    private Group group;
    @Column(name = "needsSync")
    public boolean needsSync;
    @Column(name = "isUser")
    public boolean isUser;
    /**
     * The column name differs from the field name, so raw queries must use the column name exactly
     * as written here.
     */
    @Column(name = "isActiphoneNumberve")
    @Expose
    public String phoneNumber;
    @Column(name = "instanceID")
    @Expose
    private String instanceID;
    /**
     * Private Date column, reached through getUpdateAt and setUpdateAt.
     */
    @Column(name ="updatedAt")
    private Date updatedAt;
    @Column(name ="talking")
    public boolean talking = false;
    @Column(name ="recording")
    public boolean recording;
    /**
     * Neither stored nor exposed.
     */
    public String type;
    @Column(name ="edited")
    public boolean edited = false;
    @Column(name = "picture")
    public String picture;
    @Column(name = "token")
    public String token;
    /**
     * Exposed but not stored, and starts at 1 for every new user.
     */
    @Expose
    public int so = 1;

    public User() {

    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final User other = (User) obj;

        // A null phoneNumber on both sides counts as a match.
        if (phoneNumber == null) {
            if (other.phoneNumber != null)
                return false;
        }
        else if (!phoneNumber.equals(other.phoneNumber))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Derived from phoneNumber only, which keeps it in step with equals; a null number gives
        // 0.
        return phoneNumber == null ? 0 : phoneNumber.hashCode();
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public Date getUpdateAt() {
        return updatedAt;
    }

    public void setUpdateAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

}
