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

    private final Document flatRate;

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
            if ( hours >= 24 ) {
                return fullDay;
            }
            return hours > 8 ? fullDay / 2 : 0;
        }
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

    private double rate( String field ) {
        Value value = flatRate.hasValue( field ) ? flatRate.getValue( field ) : null;
        return value == null || value.isNull() ? 0 : value.doubleValue();
    }

}
