package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import java.util.Calendar;
import java.util.Date;

/**
 * For complex or flow-specific processing related to Employee documents: the employee's
 * contracts (the Contracts links), each valid from ContractBegin to ContractEnd, both days
 * inclusive; an empty ContractEnd is open.
 */
public class Employee extends BusinessObjectImpl {

    public Employee( Document bobData ) {
        super( bobData );
    }

    /**
     * Whether the employee has contracts at all.
     */
    public boolean useContracts() {
        return bobData.collectionValue( "Contracts" ).size() > 0;
    }

    /**
     * The contract documents of the employee. Contracts the user may not read are skipped, missing
     * ones are logged and skipped.
     */
    public CollectionDocument getContracts() throws DatastoreException {
        Application application = bobData.getApplication();
        CollectionDocument contracts = new CollectionDocument( application, false );
        for ( Value link : bobData.collectionValue( "Contracts" ) ) {
            try {
                contracts.addDocument( application.getDocument( link.documentLinkValue() ) );
            } catch ( AccessException ex ) {
                // ignore
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return contracts;
    }

    /**
     * The contract valid today, or null.
     */
    public Document getContract() {
        return getContract( new DateTime( new Date() ) );
    }

    /**
     * The contract valid on the day of the date, or null when no contract covers it.
     */
    public Document getContract( DateTime date ) {
        try {
            for ( Document contract : getContracts() ) {
                DateTime begin = contract.dateValue( "ContractBegin" );
                DateTime end = contract.dateValue( "ContractEnd" );
                if ( ( begin == null || day( begin ) <= day( date ) )
                     && ( end == null || day( date ) <= day( end ) ) ) {
                    return contract;
                }
            }
        } catch ( DatastoreException ex ) {
            bobData.getApplication().log( ex );
        }
        return null;
    }

    /**
     * The first contract that begins after the day of the date, or null.
     */
    public Document getContractAfter( DateTime date ) throws DatastoreException {
        Document next = null;
        for ( Document contract : getContracts() ) {
            DateTime begin = contract.dateValue( "ContractBegin" );
            if ( begin != null && day( begin ) > day( date )
                 && ( next == null || day( begin ) < day( next.dateValue( "ContractBegin" ) ) ) ) {
                next = contract;
            }
        }
        return next;
    }

    /**
     * The contract valid on the day of the date, from the contracts the cache holds for the
     * employee.
     */
    public static Document getContractFromCache( EmployeeContractCache cache, Employee employee,
                                                 DateTime date ) throws DatastoreException {
        return cache.get( employee, new PureDate( date ) );
    }

    private static int day( DateTime date ) {
        return date.get( Calendar.YEAR ) * 10000 + date.get( Calendar.MONTH ) * 100 +
               date.get( Calendar.DAY_OF_MONTH );
    }

}
