package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.modules.appointments.TodoState;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.Todo;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TodosPlugin implements ConsolidatePlugin, ApplicationComponent {

    private Application application;
    private PMEntityRealm entityRealm;
	
	
	public TodosPlugin( 
            Application application,
            PMEntityRealm entityRealm ) {
        
        this.application = application;
        this.entityRealm = entityRealm;
    }

    
	@Override
	public String getName() {

		return Loc.name( "ToDos" ).toString( application );
		
	}

		
	public List loadEntries(
	    Date startTime, 
	    Date endTime, 
	    boolean loadClosed ) {
		
		
		// prepare

		Projectile projectile = getProjectile();
		
		Document employee = projectile.getUser();
		if( employee == null ) {
			
			return Collections.EMPTY_LIST;
			
		}
		
		// load todos
		List result = new ArrayList();
        Query query = Query.create( true, "Todo" );
        query.add(
            Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        
        query.add( 
                "Date", 
                ">=", 
                new Value( new DateTime( startTime ) ) );
            query.add( 
                "Date", 
                "<", 
                new Value( new DateTime( endTime ) ) );

        if( !loadClosed ) {
        	
        	query.add( "State", "!=", new Value( TodoState.CANCELLED.getName() ) );
        	query.add( "State", "!=", new Value( TodoState.FINISHED.getName() ) );
        	
		}

        query.sort( "Date", true );
        CollectionDocument collectionDocument = 
        	application.perform( query, "Default" );

        ConsolidateViewConfig config
            = projectile.getConsolidateViewConfig();
        ValueList allowedProjectStates = config.getAllowedProjectStates( query.getDocumentType() );

        for( int i = 0; i < collectionDocument.getDocumentCount(); i++ ) {

            Document document = collectionDocument.getDocument( i );
            Todo todo = (Todo) entityRealm.create( document );
            Project project = null;
            try {
            
            	if( todo.getJob() != null ) {
            		project = todo.getJob().getProject();
            	}
            	
            } catch( DataNotFoundException ex ) {
            	
            	application.log( ex );
            	
            }

            boolean mayShowTodo = (project == null || allowedProjectStates.isEmpty() || allowedProjectStates.contains( new Value( project.getActive() ) ));
            
            if( mayShowTodo ) {
            	
	            result.add(
	                TodosEntry.createEntry(
	            		this,
	            		todo,
	                    config.createCaption( document ) ) );
	            
            }

        }


        return result;
        
        
	}
	
	
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		
        String documentId = actionEvent.getActionCommand();
        DocumentLink link = new DocumentLink(
                "Default",
                "Todo",
                new Value( documentId ) );

        try {

            application.show( application.getDocument( link ) );
            
        } catch( DataNotFoundException ex ) {
            
            application.getCurrentView().show( ex );
            
        }

        
	}
	
	
	public Date findEarliestOverdue() {
		
		Document employee = getProjectile().getUser();
		if( employee == null ) {
			
			return null;
			
		}
		
		Query query = Query.create( true, "Todo" );
        query.add( 
        		Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        query.add( "Date", "<", new Value( application.getLocalTime().now() ) );
        query.add( "State", "!=", new Value( TodoState.CANCELLED.getName() ) );
        query.add( "State", "!=", new Value( TodoState.FINISHED.getName() ) );
        query.sort( "Date", true );
        query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );

        CollectionDocument collectionDocument = 
                application.perform( 
                        query, 
                        "Default" );
        
        if( collectionDocument.getDocumentCount() == 0 ) {
        	
        	return null;
        	
        }
        
        DateTime date = collectionDocument.getDocument( 0 ).dateValue( "Date" );
        return date == null ? null : date.getTime();
		
	}


	private Projectile getProjectile() {
		
		return application.getComponentOfType(Projectile.class);
		
	}
	
	
	public boolean getSupportsNewEntry() {
		
		return true;
		
	}
	
	
	public void createNew( DateTime dateTime, String caption ) {
		
		// create new todo
		
		Document todo = application.create( "Todo" );
		// Date, name and employee are prefilled from the given date, the caption and the current
		// user. A current user must exist here, since getUser is not checked for null.
		todo.setValue( "Date", dateTime );
		todo.setValue( "Name", caption );
		todo.setValue( "Employee", getProjectile().getUser().createDocumentLink() );
		
		try {
			
			// Showing the document can fail with an ApplicationException, which is displayed
			// instead of propagating.
			application.show( todo );
			
		} catch( ApplicationException ex ) {
			
			application.show( ex );
			
		}
		
	}

	
	public boolean getSupportsAutoClose() {
		
		ProjectileSettings projectileSettings =
				 this.application.getComponentOfType(ProjectileSettings.class);
	        
		return projectileSettings.getAutoCloseIntroDocuments();
		
	}

}
