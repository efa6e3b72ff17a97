package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import java.util.Calendar;

/**
 * For complex or flow-specific processing related to Travel documents (a trip from TimeBegin to
 * TimeEnd).
 */
public class Travel extends BusinessObjectImpl {

    public Travel( Document bobData ) {
        super( bobData );
    }

    /**
     * The condition for the travels that touch the period start..end (both included; null: open at
     * that end): begun by its end and ended from its start on. Null when the period is open at
     * both ends.
     */
    public static QueryExpression getTravelIntervalQuery( DateTime start, DateTime end ) {
        // With no bound at all there is no condition to add, and callers must cope with null.
        if ( start == null && end == null ) {
            return null;
        }
        if ( start == null ) {
            return Query.exp( "TimeBegin", "<=", new Value( end ) );
        }
        if ( end == null ) {
            return Query.exp( "TimeEnd", ">=", new Value( start ) );
        }
        // This is an overlap test: a travel touches the period when it begins no later than the
        // period's end and ends no earlier than its start. Example: a travel from the 3rd to the
        // 5th touches the 5th to the 10th, since 3rd <= 10th and 5th >= 5th.
        return Query.and( Query.exp( "TimeBegin", "<=", new Value( end ) ), Query.exp( "TimeEnd", ">=", new Value( start ) ) );
    }

    /**
     * The cost of the travel: [0] internal, its net Sum; [1] external, the amount billed for it
     * (BillingAmount).
     */
    public double[] travelCost() {
        return new double[] { bobData.doubleValue( "Sum" ), bobData.doubleValue( "BillingAmount" ) };
    }

    /**
     * The cost of the travel as TravelUtils.travelCost reckons it: [0] internal, [1] external
     * (receipts net with useNetto, else gross); with ignorePassengerCosts the passengers'
     * expenses of its drives are taken off the external cost, as in getAmountToBeBilled.
     */
    public double[] travelCost( boolean useNetto, boolean ignorePassengerCosts ) {
        double[] cost = de.norvovex.pmkernel.util.TravelUtils.travelCost( bobData, useNetto );
        if ( ignorePassengerCosts ) {
            for ( Document drive : linked( bobData, "Drives" ) ) {
                // Index 0 of the passenger expenses is taken off the external cost [1], once per
                // drive. The array from TravelUtils is changed in place.
                cost[1] -= Drive.getPassengerExpenses( drive )[0];
            }
        }
        return cost;
    }

    /**
     * Whether the country flat rate is one for abroad: its Country is set and other than GERMANY
     * (in any case), as the travel cost printing reads it.
     */
    public static boolean travelAbroad( Document flatRate ) {
        // The comparison ignores case by upper-casing. A null Country counts as domestic.
        return !flatRate.getValue( "Country" ).isNull() && !flatRate.stringValue( "Country" ).toUpperCase().equals( "GERMANY" );
    }

    /**
     * The day from which the new travel cost regulation holds: 1 January 2014.
     */
    public static DateTime getDateNewRegulation( Application application ) {
        // Calendar.JANUARY is month 0 in java.util.Calendar's counting.
        return new DateTime( 2014, Calendar.JANUARY, 1 );
    }

    /**
     * Whether the new travel cost regulation holds for the travel: its TimeBegin (with
     * atBegin, else its TimeEnd; the other one when that is empty) is on or after
     * getDateNewRegulation. Without a travel or dates, today counts.
     */
    public static boolean newRegulationApplies( Document travel, boolean atBegin ) {
        DateTime date = null;
        if ( travel != null ) {
            String first = atBegin ? "TimeBegin" : "TimeEnd";
            String second = atBegin ? "TimeEnd" : "TimeBegin";
            // The other field is read only when the chosen one is null. A null result falls back
            // to today below.
            date = travel.getValue( first ).isNull() ? travel.dateTimeValue( second ) : travel.dateTimeValue( first );
        }
        if ( date == null ) {
            date = new DateTime();
        }
        // Because the test is compare >= 0, 1 January 2014 itself already counts under the new
        // regulation.
        return date.compare( getDateNewRegulation( travel == null ? null : travel.getApplication() ) ) >= 0;
    }

    /**
     * The amount to bill for the travel, as [0]: nothing for the billing type none
     * (TravelUtils.BILLING_NONE), the BillingFlatAmount for a flat price (BILLING_FLAT), else its
     * daily allowances (CateringExpenses), the external cost of its drives (without the passengers' expenses when ignorePassengerCosts) and, unless receipts are
     * billed on their own (billReceiptsIndependently), its receipts, net or gross.
     */
    public static double[] getAmountToBeBilled( Application application, Document travel, Document invoice,
                                                boolean ignorePassengerCosts, boolean net,
                                                boolean billReceiptsIndependently ) {
        // A missing BillingType matches neither none nor flat price, so the itemised sum applies.
        String billingType = travel.hasValue( "BillingType" ) ? travel.stringValue( "BillingType" ) : "";
        if ( "none".equals( billingType ) ) {
            return new double[] { 0 };
        }
        if ( "flat price".equals( billingType ) ) {
            return new double[] { travel.doubleValue( "BillingFlatAmount" ) };
        }
        // The itemised sum is the allowances plus each drive's external cost (index 1) for its
        // chosen alternative.
        double amount = travel.doubleValue( "CateringExpenses" );
        for ( Document drive : linked( travel, "Drives" ) ) {
            Drive driveUtil = new Drive( drive );
            amount += driveUtil.driveCost( driveUtil.getAlternative() )[1];
            if ( ignorePassengerCosts ) {
                amount -= Drive.getPassengerExpenses( drive )[0];
            }
        }
        // Receipts billed on their own are left out here so they are not counted twice.
        if ( !billReceiptsIndependently ) {
            for ( Document receipt : linked( travel, "Receipts" ) ) {
                Receipt receiptUtil = new Receipt( receipt );
                amount += net ? receiptUtil.getAmountNetto() : receiptUtil.getAmountBrutto();
            }
        }
        return new double[] { amount };
    }

    /**
     * As above; with useBillAmount a travel billed individually (TravelUtils.BILLING_INDIVIDUAL)
     * with a set BillAmount bills that amount.
     */
    public static double[] getAmountToBeBilled( Application application, Document travel, Document invoice,
                                                boolean ignorePassengerCosts, boolean net,
                                                boolean billReceiptsIndependently, boolean useBillAmount ) {
        // BillAmount overrides the sum only for the individual type and only when present and not
        // null. Otherwise the computed amount stands.
        if ( useBillAmount && "individual".equals( travel.stringValue( "BillingType" ) )
                && travel.hasValue( "BillAmount" ) && !travel.getValue( "BillAmount" ).isNull() ) {
            return new double[] { travel.doubleValue( "BillAmount" ) };
        }
        return getAmountToBeBilled( application, travel, invoice, ignorePassengerCosts, net, billReceiptsIndependently );
    }

    /**
     * The daily allowances of the travel from its TimeBegin to its TimeEnd, as [0]: each calendar
     * day gets the allowance of the hours travelled on it (DailyAllowances) from the given flat
     * rate, else the travel's one. Nothing for a travel without both times.
     */
    public double[] recalculateFlatRate( Document travel, String travelType, Document flatRate ) {
        // Both times are needed to split the travel into calendar days.
        if ( travel.getValue( "TimeBegin" ).isNull() || travel.getValue( "TimeEnd" ).isNull() ) {
            return new double[] { 0 };
        }
        Document rated = travel;
        if ( flatRate != null ) {
            // The new Travel document carries only the given flat rate, so the allowances come
            // from it rather than from the travel's own FlatRate. It is not saved here.
            rated = application.create( "Travel" );
            rated.setValue( "FlatRate", new Value( flatRate.createDocumentLink() ) );
        }
        DailyAllowances allowances = new DailyAllowances( rated );
        // The regulation is decided once, from TimeBegin, for every day of the travel.
        boolean newRegulation = newRegulationApplies( travel, true );
        DateTime end = travel.dateTimeValue( "TimeEnd" );
        DateTime dayBegin = new DateTime( travel.dateTimeValue( "TimeBegin" ) );
        double amount = 0;
        while ( dayBegin.compare( end ) < 0 ) {
            // Each pass covers dayBegin up to the next day boundary or TimeEnd, whichever comes
            // first.
            DateTime nextDay = new DateTime( dayBegin );
            nextDay.setMidnight( false );
            nextDay.add( Calendar.DAY_OF_MONTH, 1 );
            DateTime dayEnd = nextDay.compare( end ) < 0 ? nextDay : end;
            // Hours are cut down to whole hours: 7.9 hours count as 7.
            int hours = (int) new TimePeriod( dayBegin, dayEnd ).getHours();
            amount += allowances.getAllowanceAmount( hours, newRegulation );
            dayBegin = nextDay;
        }
        return new double[] { amount };
    }

    /**
     * Loads the documents linked in the field. A missing field gives an empty list, and links that
     * fail to load are logged and left out, so sums over them may be partial.
     */
    private static java.util.List<Document> linked( Document travel, String field ) {
        java.util.List<Document> documents = new java.util.ArrayList<Document>();
        if ( !travel.hasValue( field ) ) {
            return documents;
        }
        ValueList links = travel.collectionValue( field );
        for ( int i = 0; i < links.size(); i++ ) {
            com.cyteto.v20.document.DocumentLink link = links.get( i ).documentLinkValue();
            // Links are followed without access control so that every drive and receipt counts in
            // the sums.
            link.setAccessControl( false );
            try {
                documents.add( travel.getApplication().getDocument( link ) );
            } catch ( Exception ex ) {
                travel.getApplication().log( ex );
            }
        }
        return documents;
    }
    /** The receipts of the travel (links). */
    public ValueList getReceipts() {
        return bobData.collectionValue( "Receipts" );
    }

    /** The drives of the travel (links). */
    public ValueList getDrives() {
        return bobData.collectionValue( "Drives" );
    }

    /**
     * The hours on the first day, the hours on the last day and the count of full days between
     * them, from TimeBegin to TimeEnd. A travel within one day has all its hours on the first day.
     */
    public static double[] getHoursAndFullDays( Document travel ) {
        DateTime begin = travel.dateTimeValue( "TimeBegin" );
        DateTime end = travel.dateTimeValue( "TimeEnd" );
        // This counts calendar-date steps between the two dates, not elapsed 24-hour spans.
        int days = begin.dateOnly().daysTill( end.dateOnly() );
        if ( days == 0 ) {
            return new double[] { hoursBetween( begin, end ), 0, 0 };
        }
        DateTime firstMidnight = begin.dateOnly();
        firstMidnight.add( Calendar.DAY_OF_MONTH, 1 );
        // Example: 20:00 Monday to 10:00 Thursday gives { 4, 10, 2 }.
        return new double[] { hoursBetween( begin, firstMidnight ), hoursBetween( end.dateOnly(), end ),
            days - 1 };
    }

    private static double hoursBetween( DateTime from, DateTime to ) {
        // There are 3,600,000 ms in an hour, and the result keeps fractions: 90 minutes give 1.5.
        return ( to.getTimeMillis() - from.getTimeMillis() ) / 3600000.0;
    }

}
