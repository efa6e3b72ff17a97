package de.norvovex.project;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * For complex or flow-specific processing related to Unit documents: who leads the unit. A unit
 * names its leaders in UnitManagers; where it names Voters, those decide for the unit in workflows.
 */
public class Unit extends BusinessObjectImpl {

    public Unit( Document bobData ) {
        super( bobData );
    }

    /**
     * The employee documents leading the unit: its Voters when it names some and not only the
     * unit managers are asked for, else its UnitManagers. Employees that cannot be loaded are
     * logged and left out.
     */
    public CollectionDocument getManagers( boolean unitManagersOnly ) {
        ValueList links = null;
        if ( !unitManagersOnly && bobData.hasValue( "Voters" ) && bobData.collectionValue( "Voters" ).size() > 0 ) {
            links = bobData.collectionValue( "Voters" );
        } else if ( bobData.hasValue( "UnitManagers" ) ) {
            links = bobData.collectionValue( "UnitManagers" );
        }
        CollectionDocument managers = new CollectionDocument( application );
        if ( links != null ) {
            for ( Value link : links ) {
                try {
                    managers.addDocument( application.load( link.documentLinkValue() ) );
                } catch ( Exception ex ) {
                    application.log( ex );
                }
            }
        }
        return managers;
    }
}
