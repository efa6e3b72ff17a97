/*
 * Empty interface in the timed-action package; it declares no methods.
 */
package de.norvovex.timedAction;

public interface TimedAction2 {





}
