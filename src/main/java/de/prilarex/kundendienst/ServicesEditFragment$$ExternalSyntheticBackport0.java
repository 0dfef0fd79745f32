/*
 * Declares an empty final class with no fields or methods.
 */
package de.prilarex.kundendienst;

public final class ServicesEditFragment$$ExternalSyntheticBackport0 {}
