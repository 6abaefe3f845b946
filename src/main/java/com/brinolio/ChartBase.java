/*
 * Empty abstract base with no members to inherit.
 */
package com.brinolio;

public abstract class ChartBase {
}
