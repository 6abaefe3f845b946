/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.brinolio;

public abstract class PlaceholderBase {
}
