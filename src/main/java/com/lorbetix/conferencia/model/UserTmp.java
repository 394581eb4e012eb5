/*
 * Holds a pending registration in the "UserTmp" table: phone, email, country id, user name, code,
 * attempt count, password, so and version. Every field except needsSync and type is private and
 * reached through its matching getter and setter. No column is unique, so each new object saved
 * adds its own row.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "UserTmp")
public class UserTmp extends Model {
    /**
     * The attempt count is kept as text, so callers must parse it before comparing or incrementing
     * it.
     */
    @Expose
    @Column(name = "noAttempts")
    private String noAttempts;
    @Expose
    @Column(name = "phoneNumber")
    private String phoneNumber;
    @Expose
    @Column(name = "email")
    private  String email;
    /**
     * Stores the country id as a raw Long, unlike User, which holds a Country reference.
     */
    @Expose
    @Column(name = "idcountry")
    private  Long idCountry;
    /**
     * Primitive long, so it reads 0 until it is set and can never be null.
     */
    @Expose
    @Column(name = "IDUserTmp")
    private  long idUserTmp;
    @Expose
    @Column(name = "userName")
    private  String userName;
    @Expose
    @Column(name = "dateCreated")
    private  String dateCreated;
    @Expose
    @Column(name = "code")
    private  String code;
    @Expose
    @Column(name = "password")
    private  String password;
    /**
     * Primitive int that starts at 0, whereas User starts its so field at 1.
     */
    @Expose
    @Column(name = "so")
    private int so;
    @Expose
    @Column(name = "version")
    private String version;
    @Expose
    @Column(name = "needsSync")
    public boolean needsSync;
    /**
     * A boolean here, while User keeps type as a String.
     */
    @Expose
    @Column(name = "type")
    public boolean type;

    public UserTmp() {

    }

    public String getNoAttempts() {
        return noAttempts;
    }

    public void setNoAttempts(String noAttempts) {
        this.noAttempts = noAttempts;
    }

    public  String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public  String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getIDCountry() {
        return idCountry;
    }

    public void setIDCountry(Long idCountry) {
        this.idCountry = idCountry;
    }

    /**
     * Returns 0 for a row whose id was never set.
     */
    public long getIDUserTmp() {
        return idUserTmp;
    }

    public void setIDUserTmp(long idUserTmp) {
        this.idUserTmp = idUserTmp;
    }

    public  String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Leaves out so, version, needsSync and type.
        return "ClassPojo [noAttempts = "+noAttempts+", phoneNumber = "+phoneNumber+", email = "+email+", idcountry = "+idCountry+", IDUserTmp = "+idUserTmp+", userName = "+userName+", dateCreated = "+dateCreated+", code = "+code+", password = "+password+"]";
    }

    public int getSo() {
        return so;
    }

    public void setSo(int so) {
        this.so = so;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
