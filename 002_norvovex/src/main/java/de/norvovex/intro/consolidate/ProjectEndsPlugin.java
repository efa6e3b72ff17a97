package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ProjectEndsPlugin implements ConsolidatePlugin, 
                                          ApplicationComponent {
	
	private Application application;
	private PMEntityRealm entityRealm;
	

	public ProjectEndsPlugin( 
            Application application,
            PMEntityRealm entityRealm ) {
    	
        this.application = application;
        this.entityRealm = entityRealm;
    }

   
    @Override
    public String getName() {
		return "ProjectEnds";
	}
   
    
    public List loadEntries( 
            Date startTime, 
            Date endTime, 
            boolean loadClosed ) {
        
        Projectile projectile = getProjectile();

    	// the employee to show active projects for
    	Document employee = projectile.getUser();
		if( employee == null ) {
			
			return Collections.EMPTY_LIST;
			
		}
    	
    	// the config defines which states to filter
        ConsolidateViewConfig config = projectile.getConsolidateViewConfig();
        
        
    	// caption is the alphabetical criterion for sorting the entries	
        SortedMap sortedMap = new TreeMap();
        
        // load projects where the employee is manager or team member
        CollectionDocument result =
	        getProjects(
	        		null,       // teamOrManagers
	        		loadClosed,
	        		startTime, 
	        		endTime,
	        		employee,
	        		config );

        for ( int j = 0; j < result.getDocumentCount(); j++ ) {

	         Document document = result.getDocument( j );
			 
	         Project project = (Project) entityRealm.create( document );
	         sortedMap.put(
	        		 project.getCaption( false ) + "\u0000" + j,
	            ProjectEndsEntry.createEntry( 
		          this, 
		          project, 
		          config.createCaption( document ) ) );
	
         }
        
        // Entries come back in caption order, not date order.
        return new ArrayList( sortedMap.values() );

    }

    
    private CollectionDocument getProjects( 
    		String seekInValueList,
    		boolean loadClosed, 
    		Date startTime, 
    		Date endTime,
    		Document employee,
    		ConsolidateViewConfig config ) {
    	
    	
    	// without closed entries, never load project ends before today
        DateTime today = application.getLocalTime().now();
        // today is moved to midnight, so project ends earlier today still count as upcoming.
        today.setMidnight(false);
        // Without closed entries, a range starting in the past is clipped to today; a range ending
        // before today then returns nothing.
        if ( !loadClosed && startTime.before( today.getTime() ) ) {
        	
        	startTime = today.getTime();
        	
        }
        

        // load the documents
        Query query = Query.create( true, "Project" );
        
        if( seekInValueList == null ) {
        	
        	// both manager and team members

        	Value employeeLink = new Value( employee.createDocumentLink() );
            // The employee matches as either manager or team member.
            query.add( Query.or(
               Query.exp( "ProjectManagers", "contains", employeeLink ),
               Query.exp( "ProjectTeam", "contains", employeeLink ) ) );
            
        } else {
        	
        	// seekInValueList names either the managers or the team property
            query.add( 
                Query.exp( seekInValueList, "contains", new Value( employee.createDocumentLink() ) ) );
            
        }
         
        
        query.add(
                "ProjectEndDatePlanning",
                ">=",
                new Value( new DateTime( startTime ) ) );
        query.add(
                "ProjectEndDatePlanning",
                "<",
                new Value( new DateTime( endTime ) ) );

         // filter passive projects if configured
        ProjectWorkflowConfig projectWorkflowConfig = 
        		application.getComponentOfType( ProjectWorkflowConfig.class );
        Collection<String> discardedStates = new ArrayList<>();
        DocumentTemplate projectTemplate =
        	application.getTemplate( "Default", "Project" );
        // The property may be absent, so it is checked for null before its boolean value is read.
        if ( projectTemplate.getProperty( "NoPassiveProjectsInConsolidateView" ) != null
        		&& projectTemplate.getProperty( "NoPassiveProjectsInConsolidateView" ).booleanValue() ) {

        	discardedStates.addAll( projectWorkflowConfig.getPassiveStates() );
        	
        }
        
        // filter closed projects
         if( !loadClosed ) {
        	 	
        	 	discardedStates.addAll( projectWorkflowConfig.getClosedStates() );
        	 	
         }          

         
         if ( discardedStates.size() > 0 ) {
        	 
        	 // Each discarded state adds an Active != state term, joined into one expression so
        	 // that every discarded state is excluded.
        	 QueryExpression[] activeExp = new QueryExpression[ discardedStates.size() ];
        	 int i = 0; 
        	 Iterator iterator = discardedStates.iterator();
        	 while ( iterator.hasNext() ) {
        		 
        		 activeExp[i] = new QueryExpression( Query.exp( "Active", "!=", (Value) iterator.next() ) );
        		 i++;
        		 
        	 }
        	 
             query.add( new QueryExpression( true, activeExp ) );
             
         }
        
        
        // add the configured project states as filter
        ValueList allowedProjectStates = config.getAllowedProjectStates( query.getDocumentType() );
        // An empty allowed list means no state restriction; otherwise Active must equal one of the
        // listed states.
        if ( ! allowedProjectStates.isEmpty() ) {

            QueryExpression[] queryExpressions = new QueryExpression[allowedProjectStates.size()];
            
            for( int i = 0; i < allowedProjectStates.size(); i++ ) {
                
                queryExpressions[i] = Query.exp( 
                        "Active", 
                        "=", 
                        allowedProjectStates.get( i ) );
                
            }
            query.add( new QueryExpression( false, queryExpressions ) );            
            
        }

        query.sort( "ProjectEndDatePlanning", true );
        
        // results are cached in the current transaction by query
        CollectionDocument result =
         (CollectionDocument) application.currentTransaction().get( query.toString() );
        if( result == null ) {
        	
        	result = application.perform( query, "Default" );
            
            application.currentTransaction().put( query.toString(), result );
            
        }
        
        return result;        
    }
    

    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		
    	String documentId = actionEvent.getActionCommand();
        DocumentLink link = new DocumentLink( 
            "Default", 
            "Project", 
            new Value( documentId ) );
        
        try {
        	
        	application.show( application.getDocument( link ) );
        	
        } catch( DataNotFoundException ex ) {
        	
        	application.getCurrentView().show( ex );
        	
        }
        
	}

 
    /**
     * Project ends are never reported as overdue.
     */
    public Date findEarliestOverdue() {
    	
    	return null;
    	
    }
    

    private Projectile getProjectile() {

        return application.getComponentOfType(Projectile.class);

    }
	
		
    public boolean getSupportsNewEntry() {
		
		return false;
		
	}
    

    public void createNew( DateTime dateTime, String caption ) {

        // new entries are not supported

    }
	
	
	/**
	 * Auto-close is always on here, unlike the other plugins, which follow the settings.
	 */
	public boolean getSupportsAutoClose() {
		
		return true;
		
	}

}
