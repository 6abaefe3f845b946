/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.brinolio;

public abstract class AbstractWatchHolder {
}
