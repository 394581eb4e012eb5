/*
 * Ties a user's subscription to its Suscription type, with a start date and an active flag, stored
 * in "UserSuscription". @Keep and @SerializedName keep the class and its JSON keys intact under
 * code shrinking.
 */
package com.lorbetix.conferencia.model;

import android.support.annotation.Keep;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Table(name = "UserSuscription")
@Keep
public class UserSuscription extends Model implements Serializable{

    @Expose
    @SerializedName ("startDate")
    @Column(name = "startDate")
    public String startDate;
    /**
     * Stored as a reference to a Suscription row and read from the JSON key idsubscriptionType.
     */
    @Expose
    @SerializedName ("idsubscriptionType")
    @Column(name = "idsubscriptionType")
    public Suscription idsubscriptionType;
    @Expose
    @Column(name = "isActive")
    public Boolean isActive;

    public UserSuscription() {
    }


}
