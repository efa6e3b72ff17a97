/*
 * Callbacks from ProjectTimingView after a timing is saved or removed.
 */
package de.norvovex.projectPlanning;

public interface ProjectTimingViewListener {
public void projectTimingChanged();
public void projectTimingDeleted();
}
