/*
 * Lists campaigns whose end date falls in the requested window as consolidate entries, and opens a
 * campaign when its entry is clicked. loadEntries queries by end date and status, then filters the
 * results by the states of each campaign's linked projects, using the allowed states from the
 * consolidate view config. Each campaign that passes is wrapped with CampaignEntry.createEntry.
 * findEarliestOverdue uses a similar status filter to find an open campaign whose end has already
 * passed. Auto-close follows the global ProjectileSettings flag.
 */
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
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.modules.crm.CampaignState;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Campaign;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CampaignsPlugin implements ConsolidatePlugin,
										ApplicationComponent {

	/**
	 * Datastore field names shared by the range query, the sort and the end-date lookup in
	 * findEarliestOverdue.
	 */
	private String campaignStartField = "CampaignStart",
				   campaignEndField = "CampaignEnd";
	private Application application;
	private PMEntityRealm entityRealm;

	public CampaignsPlugin(Application application, PMEntityRealm entityRealm) {
		this.application = application;
		this.entityRealm = entityRealm;
	}

	@Override
	public String getName() {
		return "Campaigns";
	}

	public List loadEntries(Date start, Date end, boolean loadClosed) {
		List result = new ArrayList();

		Query query = Query.create(true, "Campaign");
		// The window is half-open: a campaign ending exactly at end is left out of this window.
		query.add(campaignEndField, ">=", new Value(new DateTime(start)));
		query.add(campaignEndField, "<", new Value(new DateTime(end)));
		
		// Each clause tests one status. ACTIVE, RECORDED and the status Value built only from the
		// string type are always accepted.
		QueryExpression[] stateExp = new QueryExpression[4];
		stateExp[0] = Query.exp("CampaignStatus", "=", new Value(
				CampaignState.ACTIVE
				.name()));
		stateExp[1] = Query.exp("CampaignStatus", "=", new Value(
				CampaignState.RECORDED
				.name()));
		stateExp[2] = Query.exp("CampaignStatus", "=", new Value(
				Value.TYPE_STRING));
		// Without loadClosed, the fourth slot repeats the third clause, so the array still holds
		// four clauses while FINISHED campaigns stay out.
		if ( loadClosed )
		    stateExp[3] = Query.exp("CampaignStatus", "=", new Value(
				CampaignState.FINISHED
				.name()));
		else
		    stateExp[3] = Query.exp("CampaignStatus", "=", new Value(
		    		Value.TYPE_STRING));

		query.add(new QueryExpression(false, stateExp));
		
		ConsolidateViewConfig config = getProjectile().getConsolidateViewConfig();
		
		ValueList allowedProjectStates = config.getAllowedProjectStates(query.getDocumentType());
		
		// An empty allowed-state list turns the project filter off, so every queried campaign is
		// shown.
		boolean allProjectStatesAllowed = allowedProjectStates.isEmpty();

		// Results come back ordered by end date, using the same sort call as findEarliestOverdue.
		query.sort(campaignEndField, true);

		CollectionDocument documents = application.perform(query, "Default");
		for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
			Document campaignDoc = documents.getDocument(i);

			boolean projectStateAllowed = allProjectStatesAllowed;

			// Otherwise a campaign is kept once any one of its linked projects has an Active value
			// equal to an allowed state.
			if ( !projectStateAllowed ) {

				if ( !campaignDoc.getValue("Projects").isNull() ) { // campaigns without projects are always shown
					
				    Iterator iterator = campaignDoc.collectionValue("Projects").iterator();
				
                    // The outer loop runs over the linked projects and stops when they run out
                    // (campaign hidden) or as soon as one matches. Example: with allowed [X] and
                    // projects P1 (not X) and P2 (X), P1 exhausts the inner loop, P2 matches, and
                    // the campaign is kept.
                    projectCheck: do {
                        
    				    if ( !iterator.hasNext() ) {
                            break;
                        }
                        
                        Value projectRef = (Value)iterator.next();
                        
                        try {
                        
                            Document projectDocument = application.load(projectRef.documentLinkValue());
                            
                            Iterator statesIter = allowedProjectStates.iterator();
                            
                            do {
                                
                                if ( !statesIter.hasNext() ) {
                                    // No allowed state matched this project. continue re-tests the
                                    // outer condition, which is still true, so the next project is
                                    // tried.
                                    continue projectCheck;
                                }
                                
                                Value allowedState = (Value)statesIter.next();
                                
                                if ( projectDocument.getValue("Active").equals( allowedState ) ) {
                                    projectStateAllowed = true;
                                }

                            } while ( !projectStateAllowed );
                            
                        } catch ( DataNotFoundException e ) {
                            // A project that can't be loaded is logged and counts as not matching.
                            application.log( e );
                        }
                        
                    } while ( !projectStateAllowed );
                    
				} else {
                    projectStateAllowed = true;
				}
				
			}

			if ( projectStateAllowed ) {
                Campaign campaign = (Campaign) entityRealm.create(campaignDoc);

                CampaignEntry entry = CampaignEntry.createEntry(this, campaign, config.createCaption(campaignDoc));

                result.add(entry);
            }
		}

		return result;
	}

	public void actionPerformed(ActionEvent actionEvent) throws Exception {
	    
		// The action command carries the campaign id that CampaignEntry.createEntry put on the
		// entry's Action.
		String entryId = actionEvent.getActionCommand();

		DocumentLink link =
            new DocumentLink("Default", "Campaign", new Value(entryId));
		
		try {
			application.show( application.getDocument(link) );
		} catch ( DataNotFoundException ex ) {
			// A campaign that no longer exists is reported in the current view instead of being
			// opened.
			application.getCurrentView().show( ex );
		}
	}

	public Date findEarliestOverdue() {
		Query query = Query.create(true, "Campaign");
		// Overdue means the end lies before now while the status is still ACTIVE, RECORDED or the
		// string-type value; FINISHED campaigns are not matched.
		query.add(campaignEndField, "<", new Value(application.now()));
		
		QueryExpression[] stateExp = new QueryExpression[3];
		stateExp[0] = Query.exp("CampaignStatus", "=",
				new Value(CampaignState.ACTIVE.name()));
		stateExp[1] = Query.exp("CampaignStatus", "=",
				new Value(CampaignState.RECORDED.name()));
		stateExp[2] = Query.exp("CampaignStatus", "=", new Value(Value.TYPE_STRING));
		
		query.add(new QueryExpression(false, stateExp));
		query.sort(campaignEndField, true);
		// Only the first row of the sorted result is read.
		query.setSpecialProperty("MaxResultSize", new Value(1));

		CollectionDocument documents = application.perform(query, "Default");

		if ( documents.getDocumentCount() == 0 ) {
			return null;
		}

		DateTime result = documents.getDocument(0).dateValue(campaignEndField);
		
		// A matching campaign without an end value yields null, the same as no match at all.
		return result == null ? null : result.getTime();
	}

	private Projectile getProjectile() {
		return application.getComponentOfType( Projectile.class );
	}

	public boolean getSupportsNewEntry() {
		return false;
	}

	public void createNew(DateTime date, String text) {
		// nothing to do
	}

	public boolean getSupportsAutoClose() {
		
		ProjectileSettings projectileSettings = application.getComponentOfType(ProjectileSettings.class);
		
		return projectileSettings.getAutoCloseIntroDocuments();
	}

}
