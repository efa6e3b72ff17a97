package de.norvovex.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

/**
 * For complex or flow-specific processing related to Budget documents, which link their project in
 * the field Project.
 */
public class Budget extends DirectProjectDependant {

    public Budget( Document bobData ) {
        super( bobData );
    }

    /**
     * The part (0 to 1) of the budget's period (DateBegin to DateEnd) that lies from begin to end;
     * 1 when the budget or the range is open at either end.
     */
    public static double getOverlap( Document budget, DateTime begin, DateTime end ) {
        // If the range or the budget is open at either end, the whole budget counts.
        if ( begin == null || end == null || budget.getValue( "DateBegin" ).isNull() || budget.getValue( "DateEnd" ).isNull() ) {
            return 1.0;
        }
        TimePeriod budgetPeriod = new TimePeriod( budget.dateTimeValue( "DateBegin" ), budget.dateTimeValue( "DateEnd" ) );
        // A period of zero or negative length counts fully, which also avoids dividing by zero
        // below.
        if ( budgetPeriod.getMsecs() <= 0 ) {
            return 1.0;
        }
        TimePeriod overlap = budgetPeriod.cut( new TimePeriod( begin, end ) );
        // A null cut means no overlap. Example: a 10-day budget with 4 days in the range gives
        // 0.4.
        return overlap == null ? 0.0 : (double) overlap.getMsecs() / budgetPeriod.getMsecs();
    }

}
