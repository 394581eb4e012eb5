/*
 * Plain holder of user fields with the "User" table annotation but no Model base class, so
 * ActiveAndroid cannot save it. Like User, it compares by phoneNumber alone.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.annotation.Table;

@Table(name = "User")
public class UserHelper {

    /**
     * Named IDUser here, unlike iduser in User.
     */
    public Long IDUser;
    public String email;
    public String userName;
    /**
     * Private, and reached through getPassword and setPassword.
     */
    private String password;
    public String isActive;
    public String dateCreated;
    public String dateUpdated;
    public String phoneNumber;


    public boolean needsSync;
    public boolean isUser;
    public String type;
    public String picture;
    public String token;



    public UserHelper() {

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
        final UserHelper other = (UserHelper) obj;

        // Two null phone numbers count as equal.
        if (phoneNumber == null) {
            if (other.phoneNumber != null)
                return false;
        }
        else if (!phoneNumber.equals(other.phoneNumber))
            return false;
        return true;
    }

}
