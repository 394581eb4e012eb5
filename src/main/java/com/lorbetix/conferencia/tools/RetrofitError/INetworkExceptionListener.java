/*
 * Declares no methods; implementing it only marks the type.
 */
package com.lorbetix.conferencia.tools.RetrofitError;

public interface INetworkExceptionListener {
}
