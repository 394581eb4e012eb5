/*
 * Stores one general setting as a row of the "GeneralSetting" table, with every value kept as a
 * string, including dates and flags. No column is marked unique, so saving two new objects with
 * the same idgeneralsettings inserts two rows rather than replacing one.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "GeneralSetting")
public class GeneralSetting extends Model {

    @Expose
    @Column(name = "idgeneralsettings")
    public String idgeneralsettings;
    @Expose
    @Column(name = "unit")
    public String unit;
    @Expose
    @Column(name = "parameter")
    public String parameter;
    @Expose
    @Column(name = "dateCreated")
    public String dateCreated;
    @Expose
    @Column(name = "isVisible")
    public String isVisible;
    @Expose
    @Column(name = "isActive")
    public String isActive;
    @Expose
    @Column(name = "value")
    public String value;
    @Expose
    @Column(name = "dateUpdated")
    public String dateUpdated;

    public GeneralSetting() {
    }

    /**
     * isActive is a string, so callers compare its text rather than a boolean.
     */
    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    @Override
    public String toString() {
        // Prints all eight columns on one line, which lets a whole setting be logged at once.
        return "ClassPojo [isActive = " + isActive + ", unit = " + unit + ", parameter = " + parameter + ", isVisible = " + isVisible + ", idgeneralsettings = " + idgeneralsettings + ", value = " + value + ", dateCreated = " + dateCreated + ", dateUpdated = " + dateUpdated + "]";
    }
}
