/*
 * Holds one delegation read from a delegation document. It records who delegates, the set of
 * delegates, an inclusive date range and whether the delegation only counts while the delegator is
 * absent. Callers test a user with isDelegate and a day with appliesTo.
 */
package de.norvovex.delegation;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.time.PureDate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Delegation {

    /**
     * Delegates are stored as UserId values, so two User objects for the same user count as one
     * delegate and duplicates in the document collapse.
     */
    private Set<UserId> delegates = new HashSet<UserId>();

    private User delegator;

    private PureDate start;

    private PureDate end;

    private boolean appliesOnlyWhenAbsent;

    /**
     * Resolves the delegator link and every "Delegates" link to users through the directory
     * service, using the document's own client id for all lookups.
     */
    public Delegation( DirectoryService directoryService, Document delegationDocument ) {

        String clientId = delegationDocument.getClientId();

        delegator = directoryService.getUser(
                clientId,
                delegationDocument.documentLinkValue( "Delegator" ) );

        for( Value v : delegationDocument.collectionValue( "Delegates" ) ) {
            User delegate = directoryService.getUser(
                    clientId,
                    v.documentLinkValue() );
            // Wrapping each resolved user in a UserId is what lets isDelegate compare by identity
            // key rather than by User object.
            delegates.add( new UserId( delegate ) );
        }

        start = new PureDate( delegationDocument.dateValue( "Start" ) );
        end = new PureDate( delegationDocument.dateValue( "End" ) );
        // A missing "AppliesOnlyWhenAbsent" value is read as false, so such a delegation applies
        // whether or not the delegator is absent.
        if (delegationDocument.hasValue( "AppliesOnlyWhenAbsent" )) {
            appliesOnlyWhenAbsent = delegationDocument.booleanValue(
                    "AppliesOnlyWhenAbsent" );
        } else {
            appliesOnlyWhenAbsent = false;
        }

    }

    public boolean isDelegate( User delegate ) {
        return delegates.contains( new UserId( delegate ) );
    }

    public User getDelegator() {
        return delegator;
    }

    public Collection<UserId> getDelegates() {
        return delegates;
    }

    /**
     * Both ends are inclusive: with start on the 3rd and end on the 5th, the 3rd and 5th give true
     * and the 6th gives false.
     */
    public boolean appliesTo( PureDate day ) {
        return !day.before( start ) && !day.after( end );
    }

    public PureDate getStart() {
        return start;
    }

    public PureDate getEnd() {
        return end;
    }

    public boolean getAppliesOnlyWhenAbsent() {
        return appliesOnlyWhenAbsent;
    }

}
