/*
 * Holds one conference action as seven string fields. Equality and hashing are value based over
 * all seven fields, so two actions with the same contents compare and hash alike. Gson @Expose
 * marks each field for serialization when exposure filtering is enabled.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Objects;

public class Action extends Model  implements Serializable {


    @Expose
    public String conferenceNumber;
    @Expose
    public String userNumber;
    @Expose
    public String type;
    @Expose
    public String value;
    @Expose
    public String iduser;
    @Expose
    public String idgroup;
    @Expose
    public String cause;



    /**
     * Every field starts as an empty string rather than null, so an untouched action prints blanks
     * instead of "null".
     */
    public Action() {
        this.conferenceNumber = "";
        this.userNumber = "";
        this.type = "";
        this.value = "";
        this.iduser = "";
        this.idgroup = "";
        this.cause = "";
    }

    @Override
    public String toString() {
        // cause is left out of this text, so two actions that differ only by cause print the same.
        return idgroup + " " + iduser + " " + value + " " + type + " " + userNumber +
                " " + conferenceNumber;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;
        final Action other = (Action) obj;
        // Objects.equals treats two nulls as equal, so fields left null after deserialization
        // still compare correctly.
        return Objects.equals(conferenceNumber, other.conferenceNumber) && Objects.equals(userNumber, other.userNumber)
                && Objects.equals(type, other.type) && Objects.equals(value, other.value)
                && Objects.equals(iduser, other.iduser) && Objects.equals(idgroup, other.idgroup)
                && Objects.equals(cause, other.cause);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal actions always land in the
        // same hash bucket.
        return Objects.hash(conferenceNumber, userNumber, type, value, iduser, idgroup, cause);
    }


}
