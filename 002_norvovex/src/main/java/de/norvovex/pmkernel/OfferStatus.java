/*
 * Defines ten offer statuses as singleton instances with human-readable names and
 * declaration-order ordinals. forName maps a name back to its instance, and readResolve keeps
 * deserialized values identical to the constants. Static helpers test a status given as a String
 * against these names and build datastore query expressions on the OfferStatus column using the
 * same names.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class OfferStatus implements Comparable, Serializable {
    private final String name;

    private static int nextOrdinal = 0;
    /**
     * Ordinals follow declaration order, so CANCELLED_DRAFT is 9, matching its place in
     * VALS.
     */
    private final int ordinal = nextOrdinal++;

    private OfferStatus( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    public String toString( Translator translator ) {
        // Caption group "Value.OfferStatus", keyed by the display name, such as "Offer Included".
        return translator.getCaption( "Value.OfferStatus", getName() );
    }

    public int compareTo( Object object ) {
        return ordinal - ( (OfferStatus) object ).ordinal;
    }

    /**
     * These names are the strings compared by the helpers below and written into queries, so
     * changing one changes which stored values match.
     */
    public static final OfferStatus INCLUDED = new OfferStatus( "Offer Included" );
    public static final OfferStatus CANCELLED = new OfferStatus( "Offer Cancelled" );
    public static final OfferStatus NO_OFFER = new OfferStatus( "No Offer" );
    public static final OfferStatus REJECTED = new OfferStatus( "Offer Rejected" );
    public static final OfferStatus VALID_BUT_NOT_SUBMITTED = new OfferStatus( "Valid But Not Submitted" );

    public static final OfferStatus APPLIED_FOR = new OfferStatus( "Applied for" );
    public static final OfferStatus APPROVED = new OfferStatus( "Approved" );
    public static final OfferStatus ACCEPTED = new OfferStatus( "Accepted" );
    public static final OfferStatus LOST = new OfferStatus( "Offer Lost" );

    //Auftrag wurde doch nicht erteilt, trotz verfallenem Angbot
    public static final OfferStatus CANCELLED_DRAFT = new OfferStatus( "Cancelled draft" );

    /**
     * The order here follows the declaration order, so readResolve can index by ordinal.
     */
    private static final OfferStatus[] VALS = { INCLUDED,
            CANCELLED,
            NO_OFFER,
            REJECTED,
            VALID_BUT_NOT_SUBMITTED,
            APPLIED_FOR,
            APPROVED,
            ACCEPTED,
            LOST,
            CANCELLED_DRAFT };

    /**
     * Uses the serialized ordinal to return the single canonical instance instead of the
     * deserialized copy.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Needs the exact display name, e.g. "Offer Lost" and not "LOST"; anything else, including
     * null, throws ClassNotFoundException.
     */
    public static OfferStatus forName( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[i].name.equals( name ) )
                return VALS[i];

        throw new ClassNotFoundException( "Invalid offer status: '" + name + "'" );
    }

    /**
     * Returns true, if the argument is in the set of states which can be cancelled.
     * @param currentStatus As String, since that's the return value of getOfferStatus
     */
    public static boolean canBeCancelled( String currentStatus ) {
        // currentStatus must not be null, since equals is called on it; only INCLUDED,
        // VALID_BUT_NOT_SUBMITTED and ACCEPTED return true.
        return currentStatus.equals( INCLUDED.toString() )
                || currentStatus.equals( VALID_BUT_NOT_SUBMITTED.toString() )
                || currentStatus.equals( ACCEPTED.toString() );
    }

    /**
     * Counts ACCEPTED as included along with INCLUDED; getInludedClause expresses the same pair as
     * a query.
     */
    public static boolean isIncluded( String currentStatus ){
        return currentStatus.equals( INCLUDED.toString() ) || currentStatus.equals( ACCEPTED.toString() );
    }

    public static QueryExpression getInludedClause(){
        QueryExpression exp[] = new QueryExpression[2];
        exp[0] = Query.exp( "OfferStatus", "=", new Value( INCLUDED.toString() ) );
        exp[1] = Query.exp( "OfferStatus", "=", new Value( ACCEPTED.toString() ) );
        // The boolean passed to QueryExpression decides how the two equality expressions are
        // combined.
        return new QueryExpression( false, exp );
    }

    public static QueryExpression getNotCancelledClause(){
        // Excludes only the exact CANCELLED name, so rows holding "Cancelled draft" still pass.
        QueryExpression exp = Query.exp( "OfferStatus", "!=", new Value( CANCELLED.toString() ) );
        return new QueryExpression( exp );
    }
}
