package de.norvovex.project;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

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
        if ( start == null && end == null ) {
            return null;
        }
        if ( start == null ) {
            return Query.exp( "TimeBegin", "<=", new Value( end ) );
        }
        if ( end == null ) {
            return Query.exp( "TimeEnd", ">=", new Value( start ) );
        }
        return Query.and( Query.exp( "TimeBegin", "<=", new Value( end ) ), Query.exp( "TimeEnd", ">=", new Value( start ) ) );
    }

    /**
     * The cost of the travel: [0] internal, its net Sum; [1] external, the amount billed for it
     * (BillingAmount).
     */
    public double[] travelCost() {
        return new double[] { bobData.doubleValue( "Sum" ), bobData.doubleValue( "BillingAmount" ) };
    }
}
