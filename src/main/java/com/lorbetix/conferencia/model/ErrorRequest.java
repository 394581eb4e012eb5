/*
 * Bundles a customer email, a message and an ErrorCause into one serializable object.
 */
package com.lorbetix.conferencia.model;

import java.io.Serializable;

public class ErrorRequest implements Serializable {
    public String customerEmail;
    public String message;
    public ErrorCause iDErrorCause;
}
