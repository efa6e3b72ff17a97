/*
 * A schedulable unit with an id, a total time and an inverted counterpart.
 */
package de.norvovex.projectPlanning.net;

public interface Job {

  String getId();

  double getTotalTime();

  Job invert();

}
