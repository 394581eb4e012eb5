/*
 * An empty class with only a no-argument constructor; it carries no fields.
 */
package com.lorbetix.conferencia.model;

public class Silence {

    public Silence() {
    }
}
