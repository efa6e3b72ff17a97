/*
 * Checks the order in which CI jobs sort: jobs are built directly with a timestamp, a type and a
 * parsed installation, then put through a TreeSet.
 */
package de.norvovex.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class CiJobTest {

   /**
    * The constructor gets null, and the fields are then set directly; the installation is parsed
    * without the ".installation" suffix.
    */
   private static CiJob job( long timestamp, CiJobType jobType, String installation ) throws Exception {
      CiJob job = new CiJob( null );
      job.timestamp = timestamp;
      job.jobType = jobType;
      job.installation = CiInstallation.parse( installation, false );
      return job;
   }

   @Test
   public void queueRunsJobsByTimeThenTypeThenInstallation() throws Exception {
      // 1L << 33 = 8589934592 is beyond the int range, so the order must hold for full long
      // timestamps. Three jobs share that time.
      CiJob late = job( 1L << 40, CiJobType.BUILD, "1.trunk" );
      CiJob early = job( 1L, CiJobType.STOP, "1.trunk" );
      CiJob buildB = job( 1L << 33, CiJobType.BUILD, "b.1.trunk" );
      CiJob buildA = job( 1L << 33, CiJobType.BUILD, "a.1.trunk" );
      CiJob ship = job( 1L << 33, CiJobType.SHIP, "a.1.trunk" );
      // A TreeSet drops elements that compare equal, so getting all five back also shows that no
      // two of these jobs compare as 0.
      List<CiJob> sorted = Arrays.asList( new TreeSet<CiJob>( Arrays.asList( late, ship, buildB, early, buildA ) )
            .toArray( new CiJob[0] ) );
      // At equal times BUILD sorts before SHIP, and two builds sort by installation, with
      // "a.1.trunk" before "b.1.trunk".
      assertEquals( Arrays.asList( early, buildA, buildB, ship, late ), sorted );
   }

}
