/*
 * Serializable holder for a phone entry with its service, node and group id. Only phoneNumber
 * appears in toString.
 */
package com.lorbetix.conferencia.model;

import java.io.Serializable;

public class Phone implements Serializable {

    public String number;
    public String idService;
    public String idNode;
    public String phoneNumber;
    public Long idgroup;


    public Phone() {
    }


    @Override
    public String toString() {
        return "ClassPojo [phoneNumber = " + phoneNumber + "]";
    }
}
