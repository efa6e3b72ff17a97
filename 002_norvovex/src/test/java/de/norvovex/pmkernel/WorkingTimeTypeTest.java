/*
 * Checks the static mappings between working time types: which type an absence is applied for as,
 * what an applied-for holiday becomes when approved or denied, the half variant of sickness, the
 * preliminary types and lookup by name.
 */
package de.norvovex.pmkernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorkingTimeTypeTest {

   @Test
   void absencesGoFromAppliedForToApprovedOrDenied() throws Exception {
      // a half holiday is applied for, approved and denied like a whole one
      assertSame( WorkingTimeType.APPLIED_FOR_HOLIDAY, WorkingTimeType.getAppliedForType( WorkingTimeType.HALF_VACATION ) );
      assertSame( WorkingTimeType.HOLIDAY, WorkingTimeType.getApprovedType( WorkingTimeType.APPLIED_FOR_HOLIDAY ) );
      assertSame( WorkingTimeType.DENIED_HOLIDAY, WorkingTimeType.getDeniedType( WorkingTimeType.APPLIED_FOR_HOLIDAY ) );
      // A wedding special vacation is applied for as the general applied-for special vacation.
      assertSame( WorkingTimeType.APPLIED_FOR_SPECIAL_VACATION,
                  WorkingTimeType.getAppliedForType( WorkingTimeType.SPECIAL_VACATION_WEDDING ) );
      // sickness is never applied for
      assertNull( WorkingTimeType.getAppliedForType( WorkingTimeType.SICKNESS ) );
      assertSame( WorkingTimeType.HALF_SICKNESS, WorkingTimeType.getHalfType( WorkingTimeType.SICKNESS ) );
      // Without the flag there are three preliminary types.
      assertEquals( 3, WorkingTimeType.getAllPreliminary().size() );
      // With the flag, SCHEDULED_VACATION is among them.
      assertTrue( WorkingTimeType.getAllPreliminary( true ).contains( WorkingTimeType.SCHEDULED_VACATION ) );

      // forName returns the same instance for a name from getName.
      assertSame( WorkingTimeType.SICKNESS, WorkingTimeType.forName( WorkingTimeType.SICKNESS.getName() ) );
      // An unknown name throws the checked ClassNotFoundException.
      assertThrows( ClassNotFoundException.class, () -> WorkingTimeType.forName( "Unknown" ) );
   }

}
