/*
 * Describes one error cause exchanged as JSON. @SerializedName fixes each JSON key to the given
 * text, and @Keep stops code shrinking from stripping the class. It has column annotations but
 * neither a table annotation nor a Model base class.
 */
package com.lorbetix.conferencia.model;

import android.support.annotation.Keep;

import com.activeandroid.annotation.Column;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Keep
public class ErrorCause {

    @Expose
    @SerializedName("iderrorCause")
    @Column(name = "iderrorCause", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public Integer iderrorCause;
    @Expose
    @SerializedName("isActive")
    @Column(name = "isActive")
    public String isActive;
    @Expose
    @SerializedName("cause")
    @Column(name = "cause")
    public String cause;

}
