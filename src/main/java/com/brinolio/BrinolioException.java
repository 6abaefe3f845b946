/*
 * Unchecked exception type that either wraps a cause or carries none.
 */
package com.brinolio;

public class BrinolioException extends RuntimeException {
    protected BrinolioException() {
        super();
    }
    public BrinolioException(Throwable t) {
        super(t);
    }
}
