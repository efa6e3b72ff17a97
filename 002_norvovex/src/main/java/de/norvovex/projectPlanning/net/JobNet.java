/*
 * A network of jobs joined by typed relations with buffers, scheduled from a start date forward or
 * backward, then queried by id and for each job's real start and end.
 */
package de.norvovex.projectPlanning.net;

import com.cyteto.v20.util.time.PersonDayTime;

import java.util.Date;

public interface JobNet {

  static final double EPSILON_NULL = 0.0001;

  void start( Date start, boolean forward );
  void add( Job job );
  void link( Relation.RelationType type, double absoluteBufferDays,  double relativeBuffer, Job predecessor, Job successor );
  PersonDayTime getRealStart( Job job );
  PersonDayTime getRealEnd( Job job );
  Job getJob( String id );

}
