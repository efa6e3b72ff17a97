/*
 * Adapts a TimeTracker configuration to BreaksConfig. It picks the break setting string for the
 * weekday of a given date and passes through the strict-check flag and the minimum break minutes.
 */
package de.norvovex.tracking_2.breaks.impl;

import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.breaks.BreaksConfig;

import java.util.Calendar;

public class StandardBreaksConfig implements BreaksConfig {


    private TimeTracker timeTrackerConfig;


    public StandardBreaksConfig ( TimeTracker timeTrackerConfig ) {

        this.timeTrackerConfig = timeTrackerConfig;

    }


    @Override
    public String getBreaks ( DateTime day ) {

        int dow = day.get ( Calendar.DAY_OF_WEEK );

        if ( dow == Calendar.MONDAY ) {

            return timeTrackerConfig.getBreaksMonday();

        }

        if ( dow == Calendar.TUESDAY ) {

            return timeTrackerConfig.getBreaksTuesday();

        }

        if ( dow == Calendar.WEDNESDAY ) {

            return timeTrackerConfig.getBreaksWednesday();

        }

        if ( dow == Calendar.THURSDAY ) {

            return timeTrackerConfig.getBreaksThursday();

        }

        if ( dow == Calendar.FRIDAY ) {

            return timeTrackerConfig.getBreaksFriday();

        }

        // Any day-of-week value not matched by the checks above falls through to the Sunday
        // setting.
        if ( dow == Calendar.SATURDAY ) {

            return timeTrackerConfig.getBreaksSaturday();

        } else {

            return timeTrackerConfig.getBreaksSunday();

        }

    }


    @Override
    public boolean getStrictChecking () {

        return timeTrackerConfig.getStrictBreaksCheck();

    }

    @Override
    public int getMinimumBreakMinutes () {

        // When the configuration marks the minimum as null, 0 is returned, so callers always
        // receive a plain int.
        if ( timeTrackerConfig.getNull_MinimumBreakMinutes() ) {

            return 0;

        } else {

            return timeTrackerConfig.getMinimumBreakMinutes();

        }

    }

}
