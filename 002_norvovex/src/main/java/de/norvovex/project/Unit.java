package de.norvovex.project;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.HashSet;
import java.util.Set;

/**
 * For complex or flow-specific processing related to Unit documents: a unit lists its members
 * ("UnitMembers") and leaders ("UnitManagers"; where it names Voters, those decide for the unit in
 * workflows); its sub units name it as "ParentUnit".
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

    /**
     * The employees of the unit, each once: its members, with withManagers its managers too, with
     * withSubUnits also those of all its sub units. Links to missing employees are left out.
     */
    public CollectionDocument getMembers( boolean withManagers, boolean withSubUnits ) {
        CollectionDocument members = new CollectionDocument( application );
        Set<DocumentLink> seen = new HashSet<DocumentLink>();
        addMembers( bobData, withManagers, members, seen );
        if ( withSubUnits ) {
            for ( Document subUnit : getSubUnits( true, false ) ) {
                addMembers( subUnit, withManagers, members, seen );
            }
        }
        return members;
    }

    private void addMembers( Document unit, boolean withManagers, CollectionDocument members, Set<DocumentLink> seen ) {
        addEmployees( unit, "UnitMembers", members, seen );
        if ( withManagers ) {
            addEmployees( unit, "UnitManagers", members, seen );
        }
    }

    private void addEmployees( Document unit, String field, CollectionDocument employees, Set<DocumentLink> seen ) {
        for ( Value employee : unit.collectionValue( field ) ) {
            DocumentLink link = employee.documentLinkValue();
            if ( link == null || link.isNull() || !seen.add( link ) ) {
                continue;
            }
            try {
                employees.addDocument( application.load( link ) );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
    }

    /**
     * The units below this one: its direct sub units, with recursive theirs too; with withSelf the
     * unit itself first.
     */
    public CollectionDocument getSubUnits( boolean recursive, boolean withSelf ) {
        CollectionDocument subUnits = new CollectionDocument( application );
        if ( withSelf ) {
            subUnits.addDocument( bobData );
        }
        Set<DocumentLink> seen = new HashSet<DocumentLink>();
        seen.add( bobData.createDocumentLink() );
        addSubUnits( bobData, recursive, subUnits, seen );
        return subUnits;
    }

    /**
     * The units of the employee (those naming the employee among their UnitMembers or
     * UnitManagers) and, above each, its parent units up to the top, each once.
     */
    public static CollectionDocument getParentUnits( Document employee, com.cyteto.v20.application.Application application ) {
        CollectionDocument units = new CollectionDocument( application );
        Set<DocumentLink> seen = new HashSet<DocumentLink>();
        Value link = new Value( employee.createDocumentLink() );
        for ( String field : new String[] { "UnitMembers", "UnitManagers" } ) {
            Query query = Query.create( false, "Unit" );
            query.add( Query.exp( field, "=", link ) );
            for ( Document unit : application.performQuery( query ) ) {
                for ( Document parent = unit; parent != null && seen.add( parent.createDocumentLink() ); ) {
                    units.addDocument( parent );
                    DocumentLink parentLink = parent.hasValue( "ParentUnit" ) ? parent.documentLinkValue( "ParentUnit" ) : null;
                    try {
                        parent = parentLink == null || parentLink.isNull() ? null : application.load( parentLink );
                    } catch ( DataNotFoundException ex ) {
                        application.log( ex );
                        parent = null;
                    }
                }
            }
        }
        return units;
    }

    private void addSubUnits( Document parent, boolean recursive, CollectionDocument subUnits, Set<DocumentLink> seen ) {
        Query query = Query.create( false, "Unit" );
        query.add( Query.exp( "ParentUnit", "=", new Value( parent.createDocumentLink() ) ) );
        for ( Document subUnit : application.performQuery( query ) ) {
            if ( seen.add( subUnit.createDocumentLink() ) ) {
                subUnits.addDocument( subUnit );
                if ( recursive ) {
                    addSubUnits( subUnit, recursive, subUnits, seen );
                }
            }
        }
    }

    /**
     * The members of the unit without its managers, with withSubUnits also those of all its sub
     * units.
    /**
     * The members of the unit (without its managers), with withSubUnits also those of all its sub
     * units, each once.
     */
    public CollectionDocument getMembers( boolean withSubUnits ) {
        return getMembers( false, withSubUnits );
    }

    /**
     * The units below this one, with recursive all levels down.
     */
    public CollectionDocument getSubUnits( boolean recursive ) {
        return getSubUnits( recursive, false );
    }

    /**
     * The units of the collection none of whose parent units (ParentUnit, up to the top) is in the
     * collection too, in the collection's order.
     */
    public static CollectionDocument getTopUnits( CollectionDocument units, com.cyteto.v20.application.Application application ) {
        Set<DocumentLink> given = new HashSet<DocumentLink>();
        for ( int i = 0; i < units.getDocumentCount(); i++ ) {
            given.add( units.getDocument( i ).createDocumentLink() );
        }
        CollectionDocument topUnits = new CollectionDocument( application );
        for ( int i = 0; i < units.getDocumentCount(); i++ ) {
            Document unit = units.getDocument( i );
            boolean top = true;
            Set<DocumentLink> seen = new HashSet<DocumentLink>();
            seen.add( unit.createDocumentLink() );
            for ( Document parent = unit; top && parent != null; ) {
                DocumentLink parentLink = parent.hasValue( "ParentUnit" ) ? parent.documentLinkValue( "ParentUnit" ) : null;
                if ( parentLink == null || parentLink.isNull() || !seen.add( parentLink ) ) {
                    break;
                }
                top = !given.contains( parentLink );
                try {
                    parent = application.load( parentLink );
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                    parent = null;
                }
            }
            if ( top ) {
                topUnits.addDocument( unit );
            }
        }
        return topUnits;
    }
}
