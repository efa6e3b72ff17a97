package de.norvovex.pmkernel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import org.junit.jupiter.api.Test;

class BillingUtilsTest {

   private static Document project( Integer step ) {
      // Never saved, so no application is given. The document only carries RoundAssessTime.
      Document project = new Document( (com.cyteto.v20.application.Application) null );
      project.setType( "Project" );
      if( step != null ) {
         project.setValue( "RoundAssessTime", new Value( step.intValue() ) );
      }
      return project;
   }

   /**
    * step is in minutes, so 15 rounds up to the next quarter hour.
    */
   private static double round( double hours, Integer step ) {
      return BillingUtils.roundAssessableTime( new Value( hours ), project( step ) ).doubleValue();
   }

   @Test
   void assessableTimeIsRoundedUpToTheProjectsStep() {
      // 1.3 h is 1 h 18 min: up to the next quarter hour
      assertEquals( 1.5, round( 1.3, 15 ), 1e-9 );
      // 1 h 2 min goes up as well, a full step stays
      assertEquals( 1.25, round( 1.0 + 2 / 60.0, 15 ), 1e-9 );
      // A time already on a step boundary is not pushed to the next one.
      assertEquals( 1.75, round( 1.75, 15 ), 1e-9 );
      // 1 h 50 min reaches the next hour
      assertEquals( 2.0, round( 1.0 + 50 / 60.0, 15 ), 1e-9 );
      // whole hours, no step and a step of 0 leave the time as it is
      assertEquals( 2.0, round( 2.0, 15 ), 1e-9 );
      // Without RoundAssessTime, or with 0 (next line), the hours pass unrounded.
      assertEquals( 1.3, round( 1.3, null ), 1e-9 );
      assertEquals( 1.3, round( 1.3, 0 ), 1e-9 );
   }

}
