/*
 * Package-private holder of duration, start/end hour and minute, assessable time, comment.
 */
package de.norvovex.api.timetracking;

public class TimeBit {

  double time;
  int startHour, startMinute;
  int endHour, endMinute;
  double assessableTime;
  String comment;

}
