package de.norvovex.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * The daily allowances (meal flat rates) of a travel, read from its country flat rate (FlatRate):
 * DailyAllowance24Internal for a full day, DailyAllowance14Internal and DailyAllowance08Internal
 * for days of at least 14 and 8 hours; under the new travel cost regulation
 * (Travel.newRegulationApplies) a full day gets DailyAllowance24New (else the 24 hour rate) and a
 * day of more than 8 hours half of it.
 */
public class DailyAllowances {

    /**
     * Null when the travel has no flat rate or it could not be read; every allowance is then 0.
     */
    private final Document flatRate;
    private double pureAllowance;
    private double relevantAllowance;

    /**
     * The allowances of one day of the travel on which it took the given hours, by the flat rate:
     * the pure allowance of those hours and the relevant one, which for a travel that adds the
     * arrival and departure days (AddArrivalDeparture) is at least half a full day's.
     */
    public DailyAllowances( Document travel, Document flatRate, int hours, com.cyteto.v20.util.DateTime day ) {
        this.flatRate = flatRate;
        boolean newRegulation = Travel.newRegulationApplies( travel, true );
        pureAllowance = getAllowanceAmount( hours, newRegulation );
        relevantAllowance = pureAllowance;
        // Only a day shorter than 24 hours is raised, and only when AddArrivalDeparture is present
        // and set; a missing field counts as not set.
        if ( hours < 24 && travel.hasValue( "AddArrivalDeparture" ) && travel.booleanValue( "AddArrivalDeparture" ) ) {
            // Half the full-day rate is a floor, not an addition. With a 28 full-day rate, a 6
            // hour day has a pure allowance of 0 and a relevant one of 14, while a day whose own
            // rate is higher keeps it.
            relevantAllowance = Math.max( pureAllowance, getAllowanceAmount( 24, newRegulation ) / 2 );
        }
    }

    public double getPureAllowance() {
        return pureAllowance;
    }

    public double getRelevantAllowance() {
        return relevantAllowance;
    }

    /**
     * The hours the travel's employee travelled on the day of the date: the given hours of the
     * travel and the hours of the employee's other stored travels on that day.
     */
    public static double getEmployeeTravelHoursDay( Document travel, com.cyteto.v20.util.DateTime date, double hours ) {
        // Without an employee no other travels can belong to the same person, so only the given
        // hours count.
        if ( travel.getValue( "Employee" ).isNull() ) {
            return hours;
        }
        com.cyteto.v20.util.DateTime dayBegin = new com.cyteto.v20.util.DateTime( date );
        dayBegin.setMidnight( false );
        // dayBegin to dayEnd spans exactly the one day of the date, with dayEnd exclusive.
        com.cyteto.v20.util.DateTime dayEnd = new com.cyteto.v20.util.DateTime( dayBegin );
        dayEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        com.cyteto.v20.datastore.Query query = com.cyteto.v20.datastore.Query.create( false, "Travel" );
        query.add( com.cyteto.v20.datastore.Query.exp( "Employee", "=", travel.getValue( "Employee" ) ) );
        double sum = hours;
        for ( Document other : travel.getApplication().performQuery( query ) ) {
            // The travel itself is left out so its hours are not added a second time to hours. The
            // link comparison is made only when both travels are stored.
            if ( other.getChangeState().isPersistent() && travel.getChangeState().isPersistent()
                 && other.createDocumentLink().equals( travel.createDocumentLink() ) ) {
                continue;
            }
            com.cyteto.v20.util.DateTime begin = other.dateTimeValue( "TimeBegin" );
            com.cyteto.v20.util.DateTime end = other.dateTimeValue( "TimeEnd" );
            // A travel without both its begin and end has no measurable time on the day and is
            // skipped.
            if ( begin == null || end == null ) {
                continue;
            }
            // Only the part of the other travel inside the day counts. A travel from 22:00 to
            // 03:00 the next morning adds 3 hours to that next day and 2 to its first day.
            long from = Math.max( begin.getTime().getTime(), dayBegin.getTime().getTime() );
            long to = Math.min( end.getTime().getTime(), dayEnd.getTime().getTime() );
            if ( to > from ) {
                // Milliseconds to hours: 3600000 ms are one hour.
                sum += ( to - from ) / 3600000.0;
            }
        }
        return sum;
    }

    /**
     * The travel of the travel's header (TravelHeader) that begins first, null without a header.
     */
    public static Document getFirstTravelForHeader( Document travel ) {
        if ( travel.getValue( "TravelHeader" ).isNull() ) {
            return null;
        }
        com.cyteto.v20.datastore.Query query = com.cyteto.v20.datastore.Query.create( false, "Travel" );
        query.add( com.cyteto.v20.datastore.Query.exp( "TravelHeader", "=", travel.getValue( "TravelHeader" ) ) );
        Document first = null;
        for ( Document other : travel.getApplication().performQuery( query ) ) {
            com.cyteto.v20.util.DateTime begin = other.dateTimeValue( "TimeBegin" );
            // Travels without TimeBegin are never chosen. On equal begins the one found first
            // stays.
            if ( begin != null && ( first == null || begin.compare( first.dateTimeValue( "TimeBegin" ) ) < 0 ) ) {
                first = other;
            }
        }
        return first;
    }

    /**
     * Reads only the flat rate of the travel, for getAllowanceAmount; the pure and relevant
     * allowances stay 0. A failing link is logged and treated like no rate.
     */
    public DailyAllowances( Document travel ) {
        Document rate = null;
        if ( travel != null && travel.hasValue( "FlatRate" ) && !travel.getValue( "FlatRate" ).isNull() ) {
            try {
                rate = travel.followLink( "FlatRate", false );
            } catch ( Exception ex ) {
                travel.getApplication().log( ex );
            }
        }
        this.flatRate = rate;
    }

    /**
     * The allowance of one day on which the travel took the given hours; 0 without a flat rate or
     * for a day below the shortest rate.
     */
    public double getAllowanceAmount( int hours, boolean newRegulation ) {
        if ( flatRate == null ) {
            return 0;
        }
        if ( newRegulation ) {
            double fullDay = flatRate.hasValue( "DailyAllowance24New" ) && !flatRate.getValue( "DailyAllowance24New" ).isNull()
                ? flatRate.doubleValue( "DailyAllowance24New" ) : rate( "DailyAllowance24Internal" );
            // Under the new regulation a day counts in only two steps: full from 24 hours, half
            // above 8. Exactly 8 hours gives 0 here, while under the old rules it gets the 8 hour
            // rate.
            if ( hours >= 24 ) {
                return fullDay;
            }
            return hours > 8 ? fullDay / 2 : 0;
        }
        // The old rules take the highest threshold the hours reach, so the checks must stay in
        // falling order.
        if ( hours >= 24 ) {
            return rate( "DailyAllowance24Internal" );
        }
        if ( hours >= 14 ) {
            return rate( "DailyAllowance14Internal" );
        }
        if ( hours >= 8 ) {
            return rate( "DailyAllowance08Internal" );
        }
        return 0;
    }

    /**
     * A field the flat rate lacks or leaves empty counts as 0.
     */
    private double rate( String field ) {
        Value value = flatRate.hasValue( field ) ? flatRate.getValue( field ) : null;
        return value == null || value.isNull() ? 0 : value.doubleValue();
    }

}
