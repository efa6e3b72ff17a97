/*
 * Checks TimeTrackerImpl built over a master and an overriding layer: reads take a field from the
 * overriding data where it is set and from the master otherwise, and writes go to the overriding
 * layer only. The master itself never changes, whether a field is set to a new value or set null.
 */
package de.norvovex.projectile.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectile.TimeTracker;

import org.junit.jupiter.api.Test;

public class TimeTrackerImplTest {

   /**
    * Name and DayListHeight come from the role data (Managers, 20) while ShiftPeriods, unset
    * there, comes from the master; setting it false on the layered tracker leaves the master true.
    */
   @Test
   public void aRoleConfigurationOverTheMasterReadsTheMasterWhereItSetsNothing() {
      SimpleNamedDataSupport masterData = new SimpleNamedDataSupport();
      masterData.setValue( "Name", "Default" );
      masterData.setValue( "ShiftPeriods", Boolean.TRUE );
      masterData.setValue( "DayListHeight", Integer.valueOf( 12 ) );
      TimeTracker master = new TimeTrackerImpl( null, masterData );

      SimpleNamedDataSupport roleData = new SimpleNamedDataSupport();
      roleData.setValue( "Name", "Managers" );
      roleData.setValue( "DayListHeight", Integer.valueOf( 20 ) );
      TimeTracker layered = new TimeTrackerImpl( master, new TimeTrackerImpl( null, roleData ) );

      assertEquals( "Managers", layered.getName() );
      assertEquals( 20, layered.getDayListHeight() );
      assertTrue( layered.getShiftPeriods() );

      layered.setShiftPeriods( false );
      assertFalse( layered.getShiftPeriods() );
      assertTrue( master.getShiftPeriods() );
   }

   @Test
   public void aFieldSetNullOnARoleConfigurationReadsAsNull() {
      SimpleNamedDataSupport masterData = new SimpleNamedDataSupport();
      masterData.setValue( "Name", "Default" );
      masterData.setValue( "MaxActualTime", Double.valueOf( 8 ) );
      TimeTrackerImpl layered = new TimeTrackerImpl( new TimeTrackerImpl( null, masterData ),
         new TimeTrackerImpl( null, new SimpleNamedDataSupport() ) );

      // Setting the field null on the role layer reads as null even though the master holds 8, and
      // the master's data is not touched.
      layered.getData().setNull( "MaxActualTime" );
      assertTrue( layered.getNull_MaxActualTime() );
      assertFalse( masterData.getNull( "MaxActualTime" ) );
   }

}
