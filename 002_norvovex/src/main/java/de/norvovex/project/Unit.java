package de.norvovex.project;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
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
        // An empty Voters list falls back to UnitManagers, just like a missing one.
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
        // One seen set runs across the unit and all its sub units. It keeps each employee once,
        // even one listed as both member and manager or in several units.
        Set<DocumentLink> seen = new HashSet<DocumentLink>();
        addMembers( bobData, withManagers, members, seen );
        if ( withSubUnits ) {
            // Sub units are taken without self, since this unit's employees were added just above.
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
            // Null links and links already taken are skipped; seen.add both tests for and records
            // the link. Only DataNotFoundException is caught below, and other failures propagate.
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
        // The unit itself is marked seen, so a ParentUnit cycle back to it neither repeats it nor
        // recurses without end.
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
        // The same link value serves the query on both fields.
        Value link = new Value( employee.createDocumentLink() );
        for ( String field : new String[] { "UnitMembers", "UnitManagers" } ) {
            Query query = Query.create( false, "Unit" );
            query.add( Query.exp( field, "=", link ) );
            for ( Document unit : application.performQuery( query ) ) {
                // The climb follows ParentUnit until the top, a parent that is missing or fails to
                // load, or a unit already seen. The seen set also keeps shared parents from being
                // added twice.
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
            // Only unseen units are added and descended into, which bounds the recursion on
            // cycles. Each level costs one query.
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
        // All links of the collection are gathered first, so each ancestor test is a set lookup.
        Set<DocumentLink> given = new HashSet<DocumentLink>();
        for ( int i = 0; i < units.getDocumentCount(); i++ ) {
            given.add( units.getDocument( i ).createDocumentLink() );
        }
        CollectionDocument topUnits = new CollectionDocument( application );
        for ( int i = 0; i < units.getDocumentCount(); i++ ) {
            Document unit = units.getDocument( i );
            boolean top = true;
            // A fresh seen set for each unit guards this climb against ParentUnit cycles.
            Set<DocumentLink> seen = new HashSet<DocumentLink>();
            seen.add( unit.createDocumentLink() );
            for ( Document parent = unit; top && parent != null; ) {
                DocumentLink parentLink = parent.hasValue( "ParentUnit" ) ? parent.documentLinkValue( "ParentUnit" ) : null;
                if ( parentLink == null || parentLink.isNull() || !seen.add( parentLink ) ) {
                    break;
                }
                // Once any ancestor is in the collection, the loop ends and the unit is not a top
                // unit. A parent that fails to load ends the climb with the result so far.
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

    // - Rights groups and hierarchy -----------------------------------------------------------------

    /**
     * The unit at the top of the unit's hierarchy (following ParentUnit up); null for a unit
     * without a parent, which is its own top.
     */
    public Document getTopUnit() {
        // top stays null when no parent can be loaded. changeHierarchy reads null as "this unit is
        // its own top".
        Document top = null;
        Set<DocumentLink> seen = new HashSet<DocumentLink>();
        for ( Document unit = bobData; unit != null; ) {
            DocumentLink parentLink = unit.hasValue( "ParentUnit" ) ? unit.documentLinkValue( "ParentUnit" ) : null;
            if ( parentLink == null || parentLink.isNull() || !seen.add( parentLink ) ) {
                break;
            }
            // The chain is loaded without access control, so it can be walked whatever the user's
            // rights.
            parentLink.setAccessControl( false );
            try {
                unit = application.load( parentLink );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
                unit = null;
            }
            if ( unit != null ) {
                // A parent that fails to load ends the climb, and top keeps the last unit loaded.
                top = unit;
            }
        }
        return top;
    }

    /**
     * After the unit moved to another parent: each unit below it gets the top unit of its new
     * hierarchy (the unit's top unit, else the unit itself) and is saved.
     */
    public static void changeHierarchy( Document unit ) throws DatastoreException, ApplicationException {
        Document top = new Unit( unit ).getTopUnit();
        DocumentLink topLink = ( top != null ? top : unit ).createDocumentLink();
        // Only the units below are updated; the unit itself is not saved here.
        for ( Document subUnit : new Unit( unit ).getSubUnits( true ) ) {
            subUnit.setValue( "TopUnit", topLink );
            subUnit.save( true, false );
        }
    }

    /**
     * The name of the access group of the unit's members: "Unit " with the unit's key and
     * " members" (that of its managers: see Employee.getUnitManagersGroupName).
     */
    private static String groupName( Document unit, String kind ) {
        // Example: a unit with key 42 has the groups "Unit 42 members" and "Unit 42 managers".
        return "Unit " + unit.createDocumentLink().getKey() + " " + kind;
    }

    private static String groupName( DocumentLink unit, String kind ) {
        return "Unit " + unit.getKey() + " " + kind;
    }

    /**
     * Sets up the access groups of the unit: "Unit KEY managers" holds the users of its managers,
     * "Unit KEY members" those of its members (both made when missing). The managers group holds
     * the managers group of the parent unit, so that a unit's managers include those above it; when
     * the parent changed from oldParent to newParent, the group moves with it. Employees without a
     * user are left out.
     */
    public static void createRightGroups(
            Application application,
            ValueList managers,
            ValueList members,
            DocumentLink oldParent,
            DocumentLink newParent,
            Document unit ) throws DatastoreException {
        AccessManager accessManager = AccessManager.getInstance();
        String clientId = unit.getClientId();
        Group managersGroup = group( accessManager, clientId, groupName( unit, "managers" ) );
        Group membersGroup = group( accessManager, clientId, groupName( unit, "members" ) );
        // setUsers replaces the user lists, so the groups hold exactly the given managers and
        // members.
        setUsers( accessManager, clientId, managersGroup, managers );
        setUsers( accessManager, clientId, membersGroup, members );
        if ( oldParent != null && !oldParent.isNull() ) {
            Group oldParentGroup = accessManager.getGroupByName( clientId, groupName( oldParent, "managers" ) );
            if ( oldParentGroup != null ) {
                // The old parent's group is only removed when it exists; it is never created for
                // this.
                managersGroup.getGroups().remove( oldParentGroup.getId() );
            }
        }
        if ( newParent != null && !newParent.isNull() ) {
            // Removing first and adding after keeps the link when the old and new parent are the
            // same. The parent's group is made when missing.
            managersGroup.getGroups().add( group( accessManager, clientId, groupName( newParent, "managers" ) ).getId() );
        }
        // The user and group changes are stored only by these updates. Groups just made by group()
        // are already stored.
        accessManager.update( managersGroup );
        accessManager.update( membersGroup );
    }

    /** The group of that name, made (empty) when the client has none. */
    private static Group group( AccessManager accessManager, String clientId, String name ) throws DatastoreException {
        Group group = accessManager.getGroupByName( clientId, name );
        if ( group == null ) {
            // A new id is one past the highest id among the client's groups, and 1 when the client
            // has none. Example: ids 3, 7 and 5 give 8.
            int id = 0;
            for ( java.util.Iterator<Group> groups = accessManager.getGroups( clientId ); groups.hasNext(); ) {
                id = Math.max( id, groups.next().getId() );
            }
            group = new Group( id + 1, clientId, name, false );
            accessManager.update( group );
        }
        return group;
    }

    /** The users of the employees (users named like the employee's key) become the group's users. */
    private static void setUsers( AccessManager accessManager, String clientId, Group group, ValueList employees ) {
        // The list is cleared first so that employees dropped from the list lose their membership.
        group.getUsers().clear();
        for ( Value employee : employees ) {
            DocumentLink link = employee.documentLinkValue();
            // The user name looked up is the employee link's key as a string. Employees without
            // such a user are skipped.
            User user = link == null || link.isNull() ? null : accessManager.getUserByName( clientId, link.getKey().stringValue() );
            if ( user != null ) {
                group.addUser( user );
            }
        }
    }

    /**
     * Empties the access groups of the unit and takes its managers group out of the groups of the
     * units below it.
     */
    public static void removeRightsGroups( Document unit ) {
        AccessManager accessManager = AccessManager.getInstance();
        String clientId = unit.getClientId();
        for ( String kind : new String[] { "managers", "members" } ) {
            Group group = accessManager.getGroupByName( clientId, groupName( unit, kind ) );
            if ( group == null ) {
                continue;
            }
            // The group is emptied and kept, not deleted. Then every group of the client holding
            // it as a subgroup drops it.
            group.getUsers().clear();
            group.getGroups().clear();
            try {
                accessManager.update( group );
                for ( java.util.Iterator<Group> groups = accessManager.getGroups( clientId ); groups.hasNext(); ) {
                    Group other = groups.next();
                    if ( other.getGroups().contains( group.getId() ) ) {
                        other.getGroups().remove( group.getId() );
                        accessManager.update( other );
                    }
                }
            } catch ( DatastoreException ex ) {
                // The failure is rethrown unchecked, since the method declares no exception.
                throw new IllegalStateException( ex );
            }
        }
    }

    /**
     * Keeps the employees' Unit lists in step with the unit's managers and members: an employee no
     * longer among them loses the unit, a new one gets it. Employees that cannot be saved are logged.
     */
    public static void updateEmployees(
            Application application,
            ValueList oldManagers,
            ValueList newManagers,
            ValueList oldMembers,
            ValueList newMembers,
            DocumentLink unitLink ) {
        // Managers and members are merged, so moving an employee between the two lists leaves the
        // employee's Unit list unchanged.
        Set<DocumentLink> before = links( oldManagers, oldMembers );
        Set<DocumentLink> after = links( newManagers, newMembers );
        Value unitValue = new Value( unitLink );
        for ( DocumentLink employee : before ) {
            if ( !after.contains( employee ) ) {
                changeUnit( application, employee, unitValue, false );
            }
        }
        for ( DocumentLink employee : after ) {
            if ( !before.contains( employee ) ) {
                changeUnit( application, employee, unitValue, true );
            }
        }
    }

    private static Set<DocumentLink> links( ValueList managers, ValueList members ) {
        Set<DocumentLink> links = new java.util.LinkedHashSet<DocumentLink>();
        for ( ValueList list : new ValueList[] { managers, members } ) {
            for ( Value value : list ) {
                DocumentLink link = value.documentLinkValue();
                if ( link != null && !link.isNull() ) {
                    links.add( link );
                }
            }
        }
        return links;
    }

    private static void changeUnit( Application application, DocumentLink employeeLink, Value unit, boolean add ) {
        try {
            // Access control is switched off on a new link, not on the one from the set.
            DocumentLink link = new DocumentLink( employeeLink );
            link.setAccessControl( false );
            Document employee = application.load( link );
            ValueList units = employee.collectionValue( "Unit" );
            boolean held = units.contains( unit );
            if ( add && !held ) {
                units.add( unit );
            } else if ( !add && held ) {
                units.remove( unit );
            } else {
                // When nothing changed, the save is skipped.
                return;
            }
            employee.setValue( "Unit", units );
            employee.save( true, false );
        } catch ( Exception ex ) {
            // Any failure is logged, and the remaining employees are still processed.
            application.log( ex );
        }
    }
}
