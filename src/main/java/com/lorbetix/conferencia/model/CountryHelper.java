/*
 * Copies Country field for field, with the same table and column annotations, but does not extend
 * Model. It is therefore a plain serializable holder that ActiveAndroid cannot save or load by
 * itself.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

@Table(name = "Country")
public class CountryHelper implements Serializable {

    @Expose
    @Column(name = "idcountry", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public Long idcountry;
    @Expose
    @Column(name = "areaCode")
    public String areaCode;
    @Expose
    @Column(name = "description")
    public String description;
    @Expose
    @Column(name = "shortDescription")
    public String shortDescription;
    @Expose
    @Column(name = "isActive")
    public Boolean isActive;
    @Expose
    @Column(name = "isInternational")
    public boolean isInternational;

    public CountryHelper() {
    }

    @Override
    public String toString() {
        // As in Country, only the description is returned, or null when it is unset.
        return description;
    }
}
