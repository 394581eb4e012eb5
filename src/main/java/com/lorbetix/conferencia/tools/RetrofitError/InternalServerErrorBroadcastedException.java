package com.lorbetix.conferencia.tools.RetrofitError;

public class InternalServerErrorBroadcastedException extends BroadcastedException {
    /**
     * Passes null for context, error and type; only subclasses or same-package code can call it.
     */
    protected InternalServerErrorBroadcastedException(){
        super(null, null, null);
    }
}
