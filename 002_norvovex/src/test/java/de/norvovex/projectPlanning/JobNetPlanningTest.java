/*
 * Builds a job net of three sample jobs whose hours are spread over 8-hour days and links design
 * to build end to start. It starts planning on one day and checks each job's real start and end as
 * a day plus a fraction of that day. Both sides are normalized before comparing, so equal times
 * held in different forms still match.
 */
package de.norvovex.projectPlanning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.projectPlanning.net.Relation;
import de.norvovex.projectPlanning.net.impl.JobNetImpl;
import de.norvovex.projectPlanning.net.sample.SampleJob;
import de.norvovex.projectPlanning.net.sample.SampleJobTimeDistributor;

class JobNetPlanningTest {

   /**
    * GregorianCalendar months count from 0, hence the Calendar.MARCH constant; the time is
    * midnight in the default time zone.
    */
   private static Date day( int dayOfMonth ) {
      return new GregorianCalendar( 2026, Calendar.MARCH, dayOfMonth ).getTime();
   }

   @Test
   void successorStartsWhenItsPredecessorEndsAndTheNetFinishes() {
      JobNetImpl net = new JobNetImpl( new SampleJobTimeDistributor( 8 ) );
      SampleJob design = new SampleJob( "design", 12 );
      SampleJob build = new SampleJob( "build", 4 );
      // 2 hours are a quarter of the 8-hour day, which is the 0.25 expected as its end.
      SampleJob docs = new SampleJob( "docs", 2 );
      net.add( design );
      net.add( build );
      net.add( docs );
      net.link( Relation.RelationType.END_START, 0, 0, design, build );

      net.start( day( 2 ), true );

      // 12 hours on an 8-hour day: a full first day and half of the second
      assertEquals( new PersonDayTime( day( 2 ), 0.0 ).normalize(), net.getRealStart( design ).normalize() );
      assertEquals( new PersonDayTime( day( 3 ), 0.5 ).normalize(), net.getRealEnd( design ).normalize() );
      // build waits for design's end and then takes half a day
      assertEquals( new PersonDayTime( day( 3 ), 0.5 ).normalize(), net.getRealStart( build ).normalize() );
      assertEquals( new PersonDayTime( day( 3 ), 1.0 ).normalize(), net.getRealEnd( build ).normalize() );
      // docs has no predecessor and runs at the planning start
      assertEquals( new PersonDayTime( day( 2 ), 0.25 ).normalize(), net.getRealEnd( docs ).normalize() );
      // build ends after design because of the end-start link, even though it needs fewer hours.
      assertTrue( net.getRealEnd( build ).compareTo( net.getRealEnd( design ) ) > 0 );
   }

}
