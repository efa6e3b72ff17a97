/*
 * A typed dependency between two jobs that carries an absolute buffer in days and a relative
 * buffer; applyBuffer derives a time from both jobs' times through a calendar model.
 */
package de.norvovex.projectPlanning.net;

import com.cyteto.v20.util.time.PersonDayTime;

public interface Relation {

  enum RelationType { START_END, START_START, END_START, END_END };

  RelationType getType();
  double getAbsoluteBufferDays();
  double getRelativeBuffer();
  PersonDayTime applyBuffer( PersonDayTime start1, PersonDayTime end1, PersonDayTime start2, double totalTime, CalendarModel calendarModel );
  Job getJob1();
  Job getJob2();
  Relation invert();

}
