/*
 * Maps one row of the ActiveAndroid "Country" table, and every column is also exposed to Gson.
 * idcountry is unique and replaces the existing row on conflict, so saving a country with a known
 * id overwrites that row instead of adding a duplicate.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

@Table(name = "Country")
public class Country extends Model implements Serializable {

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

    public Country() {
    }

    @Override
    public String toString() {
        // Returns only the description text, or null if it is unset, so anything built from
        // toString shows just that text.
        return description;
    }
}
