/*
 * Declares an empty listener interface with no methods.
 */
package com.lorbetix.conferencia.adapter;

public interface OnItemTouchListener {
}
