package com.lorbetix.conferencia.fragment;

/**
 * Declares no methods.
 */
public interface CallActivity {

}
