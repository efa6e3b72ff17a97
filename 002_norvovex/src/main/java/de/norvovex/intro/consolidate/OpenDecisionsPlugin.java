/*
 * Supplies the consolidate view with the current user's open decisions. loadEntries queries
 * OpenDecision documents whose next step falls to that user and whose follow-up date lies in the
 * requested range, and turns each into an OpenDecisionsEntry. findEarliestOverdue runs a similar
 * query for the single oldest unchecked follow-up before now, and actionPerformed opens the
 * document behind a clicked entry. The queries and the document lookup use the "Default" store,
 * and the user is fetched from the Projectile component on each call. New entries are not
 * supported, and auto-close follows the ProjectileSettings.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.OpenDecision;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OpenDecisionsPlugin implements ConsolidatePlugin,
        ApplicationComponent {
	
	private Application application;
	private PMEntityRealm entityRealm;
	
	
	public OpenDecisionsPlugin(
            Application application,
            PMEntityRealm entityRealm ) {
        
        this.application = application;
        this.entityRealm = entityRealm;
    }


    @Override
    public String getName() {
		
		return "OpenDecisions";
		
	}
	
	
	public List loadEntries(
        Date startTime,
        Date endTime,
        boolean loadClosed ) {
		
		// prepare

		Projectile projectile = getProjectile();
		
		Document employee = projectile.getUser();
		// Without a logged-in user or an OpenDecision template there is nothing to query, so an
		// empty list is returned and no query runs.
		if( employee == null
            || application.getTemplate( "OpenDecision" ) == null ) {
			
			return Collections.EMPTY_LIST;
			
		}
		
		ConsolidateViewConfig config 
			= projectile.getConsolidateViewConfig();
		
		
		// load open decisions
		List result = new ArrayList();
        Query query = Query.create( true, "OpenDecision" );
        query.add(
            Query.exp( "NextStepBy",
            "=",
            new Value( employee.createDocumentLink() ) ) );

        // The range is half-open: with start Monday 00:00 and end Tuesday 00:00, a follow-up at
        // Tuesday 00:00 is left for the next range.
        query.add(
            "FollowUpDate",
            ">=",
            new Value( new DateTime( startTime ) ) );

        query.add(
            "FollowUpDate",
            "<",
            new Value( new DateTime( endTime ) ) );

        // Checked decisions count as closed, so they are excluded unless closed entries were
        // requested.
        if( !loadClosed ) {
            
            query.add( "Checked", "=", new Value( false ) );
            
        }

        query.sort( "FollowUpDate", true );
        
        CollectionDocument collectionDocument =
            application.perform(
                query,
                "Default" );
        
        for( Document document : collectionDocument ) {

            // Each raw document is wrapped as an OpenDecision entity through the realm, so the
            // entry can read its permissions and save changes to it.
            OpenDecision openDecision = (OpenDecision) entityRealm.create( document );
            result.add( OpenDecisionsEntry.createEntry(
                this,
                openDecision,
                config.createCaption( document ) ) );
            
        }
        
        return result;		
	}
	
	
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {

        // The action command is taken as the document id; createEntry builds each Action from the
        // entity id.
        String documentId = actionEvent.getActionCommand();
        DocumentLink link = new DocumentLink(
                "Default",
                "OpenDecision",
                new Value( documentId ) );

        try {

            application.show( application.getDocument( link ) );
            
        } catch( DataNotFoundException ex ) {
            
            // A decision that no longer exists is reported in the current view instead of
            // propagating the exception.
            application.getCurrentView().show( ex );
            
        }

    }
	

	public Date findEarliestOverdue() {
		
		Document employee = getProjectile().getUser();
		if( employee == null ) {
			
			return null;
			
		}
		
		Query query = Query.create( true, "OpenDecision" );
        query.add( 
        		Query.exp( "NextStepBy", "=", new Value( employee.createDocumentLink() ) ) );
        query.add( "FollowUpDate", "<", new Value( application.now() ) );
        query.add( "Checked", "=", new Value( false ) );
        query.sort( "FollowUpDate", true );
        // With ascending sort and a result size of one, only the earliest overdue unchecked
        // decision is fetched.
        query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );

        CollectionDocument collectionDocument = 
                application.perform( 
                        query, 
                        "Default" );
        
        if( collectionDocument.getDocumentCount() == 0 ) {
        	
        	return null;
        	
        }
        
        DateTime date = collectionDocument.getDocument( 0 ).dateValue( "FollowUpDate" );
        // A matching document without a follow-up date yields null, the same as when no decision
        // is overdue.
        return date == null ? null : date.getTime();
		
	}

	
	private Projectile getProjectile() {
			
		return application.getComponentOfType(Projectile.class);
		
	}


    public boolean getSupportsNewEntry() {

        return false;

    }


    public void createNew( DateTime date, String text ) {

        // new entries are not supported

    }
	
	
	public boolean getSupportsAutoClose() {
		
		ProjectileSettings projectileSettings =
				 application.getComponentOfType(ProjectileSettings.class);
	        
		return projectileSettings.getAutoCloseIntroDocuments();
		
	}

}
