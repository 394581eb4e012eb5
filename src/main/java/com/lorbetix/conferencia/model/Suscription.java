/*
 * Stores one subscription type row in "Suscription", with its price, validity in an int, and
 * flags. Equality rests only on idsubscriptionType, so two objects for the same type compare equal
 * whatever their price, selection or hidden state.
 */
package com.lorbetix.conferencia.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

@Table(name = "Suscription")
public class Suscription extends Model implements  Serializable{
    @Expose
    @Column(name = "idsubscriptionType")
    public Integer idsubscriptionType;
    @Expose
    @Column(name = "description")
    public String description;
    @Expose
    @Column(name = "price")
    public double price;
    @Expose
    @Column(name = "validity")
    public int validity;
    @Expose
    @Column(name = "isActive")
    public boolean isActive;
    /**
     * Stored and exposed, and starts false for each new object created through the constructor.
     */
    @Expose
    @Column(name = "selected")
    public Boolean selected = false;
    /**
     * Neither a column nor exposed, so it exists only in memory and starts false.
     */
    public boolean hidden = false;

    public Suscription() {
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if(getClass() != obj.getClass())
            return false;

        final Suscription other = (Suscription) obj;
        // When both ids are null the objects count as equal.
        if (idsubscriptionType == null) {
            if(other.idsubscriptionType != null)
                return false;
        }
        else if (!idsubscriptionType.equals(other.idsubscriptionType))
            return false;
        return true;
    }
}
