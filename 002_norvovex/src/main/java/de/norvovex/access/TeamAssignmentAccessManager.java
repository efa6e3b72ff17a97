/*
 * Decides whether an employee may reach a project by checking if any of the employee's
 * TeamAssignment documents names an AbstractEmployee that appears in the project's ProjectTeam.
 * Each answer is kept in a two-level cache keyed first by project and then by employee, both
 * prefixed with the client id. The single instance registers itself as datastore listener and
 * reload hook when the class loads. Events on Project or TeamAssignment documents in the "Default"
 * datastore evict entries, reload clears all and rereads the cache switch, and each of these bumps
 * a generation counter; all cache access synchronizes on the cache object.
 */
package de.norvovex.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

public class TeamAssignmentAccessManager implements DatastoreListener, ReloadHook {

    /**
     * Initialized before instance below, so the value the constructor reads from the system
     * property is not overwritten afterwards.
     */
    private static boolean useCache = true;

    /**
     * Static fields initialize in textual order, so this constructor runs before the cache and
     * generation initializers below and must not use either.
     */
    private static TeamAssignmentAccessManager instance = new TeamAssignmentAccessManager();
    
    private static MemorySensitiveCache<String ,MemorySensitiveCache<String,Boolean>> cache = new MemorySensitiveCache<String ,MemorySensitiveCache<String,Boolean>>();
    
    private static long generation = 0;
    
    
    public static TeamAssignmentAccessManager getInstance() {
        return instance;
    }

    
    
    private TeamAssignmentAccessManager() {
        
        DatastoreEventManager.getInstance().addListener( this );
        
        ReloadManager.register( this );
        
        useCache = Value.toBoolean( System.getProperty( "useTeamAssignmentAccessCache", "true" ) );
        
    }
    
    
    public boolean hasAccess( Document project, DocumentLink employeeLink ) {
        
        Application application = project.getApplication();
        
        if ( !useCache ) {
            return calculateAccess( application, project, employeeLink );
        }

        // Only the first key of each link is used; client "7" and document id "42" give the key
        // "7:42".
        String employeeKey = createKey( application.getClientId(), employeeLink.getKey( 0 ) );
        String projectKey = createKey( application.getClientId(), project.createDocumentLink().getKey(0) );
        
        MemorySensitiveCache<String,Boolean> employees = null;
        Boolean hasAccess = null;
        long lookupGeneration;
        
        synchronized ( cache ) {
            lookupGeneration = generation;
            employees = cache.get( projectKey );
            if ( employees != null ) {
            	hasAccess = employees.get( employeeKey );
            }            
        }

        if ( hasAccess==null ) {

            // Computed outside the lock so the assignment query does not block other threads.
            hasAccess = calculateAccess( application, project, employeeLink );
            
            synchronized ( cache ) {
                // Any event or reload since the lookup means the answer may be stale: read at
                // generation 3, a Project change moves it to 4, and this answer is returned but
                // not cached.
                if ( lookupGeneration != generation ) {
                    return hasAccess;
                }
                employees = cache.get( projectKey );
                if ( employees==null ) {
                    employees = new MemorySensitiveCache<String,Boolean>();
                    cache.put( projectKey, employees );
                }
                
                employees.put( employeeKey, hasAccess );
            }            

        }
        
        return hasAccess;
        
    }


    private String createKey( String clientId, String documentId ) {
        return clientId + ":" + documentId;
    }


    private boolean calculateAccess( Application application, Document project, DocumentLink employeeLink ) {
        
        Query query = Query.create( false, "TeamAssignment" );
        query.add( "Employee", "=", new Value( employeeLink ) );
        
        CollectionDocument assignments = application.performQuery( query );
        int max = assignments.getDocumentCount();
        
        // With no assignments the project's team is never read and the answer is false.
        if ( max > 0 ) {
        
            ValueList projectTeam = project.collectionValue( "ProjectTeam" );
            
            for ( int a=0; a<max; a++ ) {
                Document assignment = assignments.getDocument( a );
                Value abstractEmp = assignment.getValue( "AbstractEmployee" );
                if ( projectTeam.contains( abstractEmp ) ) {
                    return true;
                }
            }
        
        }
        
        return false;
        
    }
    

    
    @Override
    public void wasCreated( Document document ) {
        check( document );
    }

    
    @Override
    public void wasChanged( Document document ) {
        check( document );
    }

    
    @Override
    public void wasDeleted( Document document ) {
        check( document );
    }

    
    private void check( Document document ) {
        
        Datastore datastore = document.getDatastore();
        // Only documents of the "Default" datastore affect the cache; documents without a
        // datastore are ignored.
        if ( datastore==null || !datastore.getName().equals( "Default" ) ) {
            return;
        }
        
        String type = document.getType();
        
        if ( type.equals("Project") ) {
            
            synchronized ( cache ) {
                generation++;
                // Drops only this project's inner map, built with the same key form as in
                // hasAccess.
                cache.remove( createKey( document.getClientId(), document.createDocumentLink().getKey( 0 ) ) );
            }
            
        } else if ( type.equals("TeamAssignment") ) {
            
            synchronized ( cache ) {
                generation++;
                // A changed assignment can affect any project, so the whole cache is cleared.
                cache.clear();
            }
            
        }
        
    }

    
    @Override
    public String getUniqueId() {
        return TeamAssignmentAccessManager.class.getSimpleName();
    }

    
    @Override
    public int compareTo( ReloadHook o ) {
        return Integer.MAX_VALUE;
    }

    
    @Override
    public void reload() {
        
        // Rereading the property here lets the cache be switched on or off by a reload.
        useCache = Value.toBoolean( System.getProperty( "useTeamAssignmentAccessCache", "true" ) );
        
        synchronized ( cache ) {
            generation++;
            cache.clear();
            
        }
    }

    
    
}
