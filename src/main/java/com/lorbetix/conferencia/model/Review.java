/*
 * Serializable pair of customer email and message text, with no database mapping.
 */
package com.lorbetix.conferencia.model;

import java.io.Serializable;

public class Review implements Serializable{

    public Review(){}

    public String customerEmail;
    public String message;
}
