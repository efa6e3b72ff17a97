/*
 * Decides which activity states a project may move to, and carries out a requested state change
 * either directly through ProjectUtils or by starting the workflows configured on the matching
 * transitions. getAllowedTransitions builds blocking flags from the project's booked time and, for
 * external projects in a Realtech setup that is not the Spain variant, from queries on
 * confirmations, approved change requests and closed offers, then hands them to ProjectUtils.
 * changeState validates the request, may stop after a first-stage permission check so a dialog can
 * continue, gathers workflows and rejection states, and applies the change to one project, to
 * several source projects or to chosen sub projects. startProjectWorkflow starts each gathered
 * workflow for one project, and outcomes travel back in a ProjectStateChangeReply.
 */
package de.norvovex.project.stateChange;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ConfirmationUtils;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.pmkernel.util.RealtechUtil;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.ProjectWorkflowManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.workflows.WorkflowConfigVerifierImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ProjectStateChangeManager {

    /**
     * Returns the states reachable from sourceState, or an empty list when leaving offer clearing
     * is blocked; otherwise the computed flags go to ProjectUtils.getAllowedTransitions.
     */
    public static Collection<Value> getAllowedTransitions( Application application, Document project,
            Value sourceState ) {
        
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Project projectUtil = new Project( project );
		boolean projectInProcess = false;
		boolean preventActivate = false;
		boolean preventAdvance = false;
		boolean preventChangeOfOfferClearing = false;
		// The project counts as in process when either the time or the state figure from getTime
		// is above zero, for example time 0 and state 2.5 gives true.
		Status status = projectUtil.getTime( true, false, new Hashtable(), false );
		if( status.getTime().doubleValue() > 0 || status.getState().doubleValue() > 0 ) {
			projectInProcess = true;
		}
		// The extra checks apply only when the settings report the Realtech version, the project's
		// External flag is set and RealtechUtil does not report the Spain variant; every other
		// project keeps all three prevent flags false.
		if( projectile.getSettings().getIsRealtechVersion() && project.booleanValue( "External" ) && 
		        !RealtechUtil.isRealtechSpainVersion( project ) ) {
			// check conditions
			Query query = new Query();
			// Access control is switched off so the count covers every matching document, not only
			// those the current user may read.
			query.setAccessControl( false );
			query.setDocumentType( "ConfirmationHeader" );
			query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
			query.add( ConfirmationUtils.billedExpression() );
			
			CollectionDocument confs = application.performQuery( query );
			// Without at least one confirmation of this project that matches
			// ConfirmationUtils.billedExpression, activation is blocked.
			if( confs.getDocumentCount() < 1 ) {
				preventActivate = true;
			}
			
			DocumentTemplate crTemplate = application.getTemplate( "ChangeRequest" );
			query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( "ChangeRequest" );
			query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
			// The LOI filter is added only when the ChangeRequest template has that field;
			// otherwise any approved change request of the project counts.
			if( crTemplate.hasValue( "LOI" ) ){
			    query.add( Query.exp( "LOI", "=", new Value( true ) ) );
			}
			query.add( Query.exp( "Status", "=", new Value( "approved" ) ) );
			CollectionDocument crs = application.performQuery( query );
			// Without at least one approved change request matching the filters, advancing is
			// blocked.
			if( crs.getDocumentCount() < 1 ) {
				preventAdvance = true;
			}
			
			//check, if offer status is set for realtech, only if offerclearing
			if( sourceState.stringValue().equals( ProjectActivity.OFFER_CLEARING.toString() ) ) {
				query = new Query();
				query.setAccessControl( false );
				query.setDocumentType( "OfferHeader" );
				query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
				QueryExpression[] exp = new QueryExpression[3];
				exp[0] = Query.exp( "OfferStatus", "=", new Value( OfferStatus.REJECTED.toString() ) );
				exp[1] = Query.exp( "OfferStatus", "=", new Value( OfferStatus.CANCELLED.toString() ) );
				exp[2] = Query.exp( "OfferStatus", "=", new Value( OfferStatus.LOST.toString() ) );
				// Groups the three status tests on rejected, cancelled and lost into one
				// expression added to the query.
				query.add( new QueryExpression( false, exp ) );

				CollectionDocument rejectOffers = application.performQuery( query );
				// With no offer found by this query the project may not leave offer clearing, so
				// no transitions are offered at all.
				if( rejectOffers.getDocumentCount() < 1 ) {
					preventChangeOfOfferClearing = true;
				}
			}
			
		}
		Collection<Value> transitions = new ArrayList<>();
		if( !preventChangeOfOfferClearing ) {
			transitions.addAll(
			        ProjectUtils.getAllowedTransitions(
			                application, sourceState, projectInProcess, preventActivate, preventAdvance, project ) );
		}
		return transitions;
        
    }

    /**
     * Changes the state of a project. To be used in reaction
     * to user input. In case of success, may trigger workflow definitions.
     * May open up an intermediate window to enter more information,
     * then continue with two stages working flow.
     */
	public static ProjectStateChangeReply changeState( ProjectStateChangeRequest request )
            throws AccessException, DatastoreException {
        
		// The reply starts with ok true, so it counts as a failure only where a branch below sets
		// ok to false.
		ProjectStateChangeReply reply = new ProjectStateChangeReply();

		// first check: few assertions
		if( request.sourceProjects != null ) {
			String temp = null;
			// All source projects must share the same Active value; with values A, A, B the loop
			// returns the error on the third project before anything is changed.
			for( Document sourceProject : request.sourceProjects ) {
				String current = sourceProject.stringValue( "Active" );
				if( temp != null && !temp.equals( current ) ) {
					LocalizedString errorMessage = Loc.error( 
					        "$0 with the same $1 required", Loc.name( 2, "Project"), Loc.name( "Active" ) );
					reply.ok = false;
					reply.log( LogLevel.ERROR, errorMessage );
					return reply;
				}
				temp = current;
			}
		}
		
		// collect all necessary information
		boolean useViewOfCurrentProject = false;
		// With no separate view the project view is used and remembered, which later keeps
		// closeView false so the project's own view stays open.
		if( request.view == null ) {
			request.view = request.projectView;
			useViewOfCurrentProject = true;
		}
		Application application = request.application;
		if( request.projectView != null ){
			// Clears the old validity and log of the project view so messages from earlier
			// attempts do not remain.
			request.projectView.setViewValidity( null );
			request.projectView.removeLog();
		}
		// Reloaded so that the Active value read in the permission check reflects the stored
		// state.
		request.projectDocument.reload();
		boolean twoStageDialogue = false;
		DocumentTemplate temp = application.getTemplate( "WorkflowConfig", "ProjectTransition" );
		// A two-stage dialogue is used only when the ProjectTransition workflow config template
		// exists and defines CommentRequired.
		if( temp != null && temp.hasValue( "CommentRequired" ) ) {
			twoStageDialogue = true;
		}
		
		// check if we should proceed with permission if first stage is required
		boolean proceedStateChange = true;
		if( twoStageDialogue ) {
			ProjectWorkflowManager projectWorkflowManager =
			        application.getComponentOfType( ProjectWorkflowManager.class );
			String oldState = request.projectDocument.stringValue( "Active" );
			ProjectStateChangeReply checkReply = 
			        projectWorkflowManager.allowStateChangeSingle( 
			                request.projectDocument, oldState, request.newState );
			// A refused single check returns that check's reply with closeView set, not the reply
			// built here.
			if( !checkReply.ok ) {
				checkReply.closeView = true;
				return checkReply;
			}
		}
		if( proceedStateChange ) {
			ProjectActivity targetState = ProjectActivity.forName( request.newState );

			// get relevant workflows
			boolean setDirectly = true;     // okay, not so nice variable name, but it means: no workflow defined
														// for the current transition
			ValueList workflows = new ValueListImpl( application );
			// Maps each workflow value to its StateOnRejection, which startProjectWorkflow adds to
			// that workflow's arguments.
			Map<Value, Value> rejectStates = new HashMap<>();   // map to collect the additional reject states
			CollectionDocument relevantTransitions = ProjectUtils.getRelevantTransitions(
			        application, request.sourceState, new Value( request.newState ) );
			// all transitions may define a workflow config.
			for( int i = 0; i < relevantTransitions.getDocumentCount(); i++ ) {
				Document transDoc = relevantTransitions.getDocument( i );
				if( transDoc.hasValue( "TransitionWorkflow" ) && !transDoc.getValue( "TransitionWorkflow" ).isNull() ) {
					// if workflow was defined, the direct leading to the new state gets disabled
					setDirectly = false;
					workflows.add( transDoc.getValue( "TransitionWorkflow" ), (byte) 1 );
					if( transDoc.hasValue( "StateOnRejection" ) && !J.isNull( transDoc.getValue( "StateOnRejection" ) ) ) {
						rejectStates.put( transDoc.getValue( "TransitionWorkflow" ), 
						        transDoc.getValue( "StateOnRejection" ) );
					}
				}

				// The comment rule is checked only outside the first stage; a required but empty
				// comment returns a warning before any state is changed.
				if( transDoc.hasValue( "CommentRequired" ) && !request.firstStage ) {
					if( transDoc.booleanValue( "CommentRequired" ) && J.isNull( request.comment ) ) {
						LocalizedString message = new LocalizedString( "System", "Transition to $0 requires comment",
						        application.getCaption( "Value.Active", request.newState ) );
						reply.ok = false;
						reply.log( LogLevel.WARNING, message );
						return reply;
					}
				}	
			}
			
			// due date may also be set
			if( J.notNull( request.dueDate ) ) {
				// The due date is stored under a key built from the project key, so project P100
				// gives DueDateProject_P100, where workflows can read it later.
				String projectKey = request.projectDocument.stringValue( "Project" );
				application.putData( "DueDateProject_" + projectKey, request.dueDate );
			}
			
			// set states either directly or starting a workflow config
			boolean changeSubs = request.hierarchy == null || request.hierarchy.equals( "SubProjects" ) || 
					request.hierarchy.equals( "Both" );
			// A null hierarchy changes both directions; SubProjects only the sub projects,
			// ParentProjects only the parents, Both both, and any other value neither.
			boolean changeParents = request.hierarchy == null || request.hierarchy.equals( "ParentProjects" ) || 
					request.hierarchy.equals( "Both" );
			
			// set state directly for sub projects
			CollectionDocument subProjectsSelected = new CollectionDocument( application );
			// An explicit sub project selection or a multiple selection turns off hierarchy
			// propagation, since the chosen projects are handled one by one.
			if( request.subProjects != null ) {
				changeSubs = false;
				changeParents = false;
				for( String value : request.subProjects ) {
					// Each selected sub project is loaded by its key from the Default Project
					// store.
					Document subProject = application.load( new DocumentLink( "Default", "Project", new Value( value ) ) );
					subProjectsSelected.addDocument( subProject );
				}
			}
			else if( request.sourceProjects != null ) {
				changeSubs = false;
				changeParents = false;
			}
			
			// The direct path, taken only when no relevant transition defines a workflow.
			if( setDirectly ) {
				if( request.sourceProjects != null ) {
					// for multiple selection set state dierctly
					ProjectStateChangeReply subReply;
					for( Document sourceProject : request.sourceProjects ) {
						subReply = ProjectUtils.changeState( sourceProject, targetState, request.newState,
								changeSubs, changeParents, request.comment );
						// Only failing results that carry messages are copied into the reply's
						// log; reply.ok is left unchanged here.
						if( !subReply.ok && !subReply.getLog().isEmpty() ) {
							reply.getLog().logAll( subReply.getLog() );
						}
					}
				}
				else {
			        boolean allow;
			        // In the first stage an allowed change returns at once, asking the caller to
			        // close the view and start the next stage with the due date; nothing has been
			        // changed yet, and a refused check falls through to the direct change below.
			        if( request.firstStage ) {
			            // check possible workflows to start for offering process
			            allow = true;
			            ProjectWorkflowManager projectWorkflowManager =
			            		application.getComponentOfType( ProjectWorkflowManager.class );
			            ProjectStateChangeReply subReply =
	                            projectWorkflowManager.allowStateChange(
	                                    request.projectDocument, targetState.toString(), request.newState, changeParents );
			            allow = subReply.ok;
			            if( allow ) {
			                reply.closeView = true;
			                reply.startNextStage = true;
			                reply.dueDate = request.dueDate;
			                return reply;
			            }
			        }
			        
					// The directly selected project is changed first, then each selected sub
					// project with the same settings.
					ProjectStateChangeReply subReply = 
                            ProjectUtils.changeState( request.projectDocument, targetState, request.newState, changeSubs, changeParents,
                                    request.comment );
					if( !subReply.ok ) {
						if( !subReply.getLog().isEmpty() ) {
							reply.getLog().logAll( subReply.getLog() );
						}
			            // The project that blocked the change is passed on so the caller can point
			            // to it.
			            if( subReply.invalidProject != null ) {
			            	reply.invalidProject = subReply.invalidProject;
			            }
					}
					for( Document subProject : subProjectsSelected ) {
						subReply = ProjectUtils.changeState( subProject, 
								targetState, request.newState, changeSubs, changeParents, request.comment );
						if( !subReply.ok && !subReply.getLog().isEmpty() ) {
							reply.getLog().logAll( subReply.getLog() );
						}
					}
				}
				// The view is closed only when the caller supplied a view separate from the
				// project view.
				if( !useViewOfCurrentProject ) {
					reply.closeView = true;
				}
			}
			else {
				// The workflow path, taken when at least one transition defines a workflow.
				if( !useViewOfCurrentProject ) {
					reply.closeView = true;
				}
				
				// sequence to call workflow to set state
				// if no workflow shall be called just don't define it
				if( request.firstStage ) {
				    // check possible workflows to start for offering process
		            boolean allow = true;
		            ProjectWorkflowManager projectWorkflowManager =
		            		application.getComponentOfType( ProjectWorkflowManager.class );
		            ProjectStateChangeReply subReply =
                            projectWorkflowManager.allowStateChange(
                                    request.projectDocument, targetState.toString(), request.newState, changeParents );
		            allow = subReply.ok;
				    // As in the direct path, an allowed first stage returns before any workflow is
				    // started.
				    if( allow ) {
	                    reply.closeView = true;
	                    reply.startNextStage = true;
	                    reply.dueDate = request.dueDate;
	                    return reply;
	                }
				}
				
				// Each source project is checked first; only projects that pass get their
				// workflows, and the check messages of the others go into the log.
				if( request.sourceProjects != null ) {
					ProjectStateChangeReply checkReply;
					ProjectStateChangeReply subReply;
					for( Document sourceProject : request.sourceProjects ) {
						// first check
						checkReply =
                                ProjectUtils.canChangeProjectState( sourceProject, request.newState );
						if( checkReply.ok ) {
							subReply = startProjectWorkflow( sourceProject,
									request.sourceState, request.newState, workflows, changeSubs, changeParents,
									rejectStates, application );
							// The workflow reply always carries a started message, so it is copied
							// without testing ok.
							reply.getLog().logAll( subReply.getLog() );
						}
						else {
			                reply.getLog().logAll( checkReply.getLog() );
						}
					}
				}
				else {
					// first check directly selected project
                    ProjectStateChangeReply checkReply =
                            ProjectUtils.canChangeProjectState(
                                    request.projectDocument, request.newState );
                    if( checkReply.ok ) {
                    	ProjectStateChangeReply subReply = 
                                startProjectWorkflow( request.projectDocument, request.sourceState, request.newState,
                                        workflows, changeSubs, changeParents, rejectStates, application );
                        reply.getLog().logAll( subReply.getLog() );
                    }
                    else {
                    	// Only a failed check of the main project passes on the blocking project.
                    	if( checkReply.invalidProject != null ) {
                    		reply.invalidProject = checkReply.invalidProject;
                    	}
                        reply.getLog().logAll( checkReply.getLog() );
                    }
                    
                    
    				// next check all further selected sub projects
					for( Document subProject : subProjectsSelected ) {
			            checkReply =
                                ProjectUtils.canChangeProjectState( subProject, request.newState );
						if( checkReply.ok ) {
							// start a workflow for this subproject
							ProjectStateChangeReply subReply = 
                                    startProjectWorkflow( subProject, request.sourceState, request.newState, workflows, changeSubs,
                                            changeParents, rejectStates, application );
							reply.getLog().logAll( subReply.getLog() );
						}
						else {
							reply.getLog().logAll( checkReply.getLog() );
						}
					}
				}
			}
			// After a multiple selection the caller is asked to reload the project view.
			if( request.sourceProjects != null ) {
				// for following view loading
				reply.reopenProject = true;
			}
		}
		
		return reply;
	}

	/**
	 * Starts every collected workflow for one project with a shared argument map; the returned
	 * reply holds only the started message and keeps ok true.
	 */
	private static ProjectStateChangeReply startProjectWorkflow( 
			Document project, Value sourceStateName, String newState, ValueList workflows,
			boolean changeSubs, boolean changeParents, Map<Value, Value> rejectStates,
			Application application )
	throws DataNotFoundException, AccessException {

	    ProjectStateChangeReply reply = new ProjectStateChangeReply();
		ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
		LocalizedString message = new LocalizedString( 
		        "System", "Workflow has been started to set new project activity state: $0", 
				application.getCaption( "Value.Active", newState ) );
        reply.log( LogLevel.WARNING, message );

        // These arguments are shared by all workflows of this call unless a rejection state forces
        // a private copy.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put( "project", project.createDocumentLink() );
        if( projectWorkflowConfig.getShowTopProject() ) {
        	// The top project link is added only when the workflow config component asks for it.
        	args.put( "top project", project.documentLinkValue( "TopProject" ) );
        }
        args.put( "sourceState", sourceStateName );
        args.put( "targetState", newState );
        args.put( "ChangeSubs", new Boolean( changeSubs ) );
        args.put( "ChangeParents", new Boolean( changeParents ) );
        
        // provide comment, if available
        String commentField = projectWorkflowConfig.getCommentField();
        // The comment is passed only when a comment field is configured and the project has that
        // field.
        if( commentField != null && project.hasValue( commentField ) ) {
            args.put( "DocumentComment", project.stringValue( commentField ) );
        }

        for( int i = 0; i < workflows.size(); i++ ) {
        	Map<String, Object> wfArgs = args;
        	
        	// add state on rejection to workflow config
        	Value stateOnRejection = rejectStates.get( workflows.get( i ) );
        	// A workflow with a rejection state gets its own copy of the arguments, so its
        	// StateOnRejection does not reach the workflows that follow.
        	if( stateOnRejection != null ) {
        		wfArgs = new HashMap<String, Object>();
        		for( String key : args.keySet() ) {
        			wfArgs.put( key, args.get( key ) );
        		}
        		wfArgs.put( "StateOnRejection", stateOnRejection );
        	}
        	DocumentLink link = workflows.get( i ).documentLinkValue();
        	// Access control is turned off on the link so the config document loads regardless of
        	// the user's rights.
        	link.setAccessControl( false );
        	
            // extract workflow config name for later check by config verifier for mandatory requirements etc
            String workflowName = ProjectileWorkflow.Type.ProjectActivityConfirmation.name();
            Document workflowConfigDoc = application.getDocument( link );
            if( !workflowConfigDoc.getValue( "Name" ).isNull() ) {
                workflowName = workflowConfigDoc.stringValue( "Name" );
            }
            WorkflowConfigVerifier verifier = new WorkflowConfigVerifierImpl( project, wfArgs );

            WorkflowStarting workflowStarting =
            		application.getComponentOfType( WorkflowStarting.class );
            WorkflowConfigRealm workflowConfigRealm =
            		application.getComponentOfType( WorkflowConfigRealm.class );
            WorkflowConfig workflowConfig = 
                workflowConfigRealm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, workflowName, verifier );
            // AfterWorkflowStart.NO_ACTION is passed, so no follow-up action is requested after
            // the start.
            workflowStarting.startWorkflow( application, workflowConfig, wfArgs, AfterWorkflowStart.NO_ACTION );
        }
        
        return reply;
	}

}
