/*
 * Holds one language row in the "Languageh" table, which Group refers to through its IDLanguage
 * column. idlanguage has no unique constraint, so saving the same language as two new objects
 * keeps two rows.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "Languageh")
public class Language extends Model {

    @Expose
    @Column(name = "idlanguage")
    public Integer idlanguage;
    @Expose
    @Column(name = "description")
    public String description;
    @Expose
    @Column(name = "shortDescription")
    public String shortDescription;
    @Expose
    @Column(name = "isActive")
    public String isActive;



    public Language() {
    }
}
