/*
 * Holds one group type row in "GroupType", keyed by a unique idgroupType that replaces the earlier
 * row on conflict. Group refers to it through its idgroupType column.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "GroupType")
public class GroupType extends Model {

    @Expose
    @Column(name = "idgroupType", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public Integer idgroupType;
    @Expose
    @Column(name = "description")
    public String description;
    @Expose
    @Column(name = "isActive")
    public String isActive;

    public GroupType() {
    }
}
