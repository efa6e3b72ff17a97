package de.norvovex.api.backend;
import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowHasEndedException;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.UnregisteredVoterException;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.baseData.FlatRate;
import de.norvovex.api.baseData.FlatRateBean;
import de.norvovex.api.baseData.FlatRateFilter;
import de.norvovex.api.baseData.Vehicle;
import de.norvovex.api.baseData.VehicleBean;
import de.norvovex.api.baseData.VehicleFilter;
import de.norvovex.api.team.Ballot;
import de.norvovex.api.team.BallotBean;
import de.norvovex.api.team.BallotFilter;
import de.norvovex.api.tracking.FreeJob;
import de.norvovex.api.tracking.FreeJobBean;
import de.norvovex.api.tracking.FreeJobFilter;
import de.norvovex.api.tracking.TravelApplication;
import de.norvovex.api.tracking.TravelApplicationBean;
import de.norvovex.api.tracking.TravelApplicationFilter;
import de.norvovex.api.tracking.TravelDetail;
import de.norvovex.api.tracking.TravelDetailBean;
import de.norvovex.api.tracking.TravelDetailFilter;
import de.norvovex.pmkernel2.constants.TravelApplicationStatus;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.travel.application.TravelApplicationManager;
import de.norvovex.tracking.travel.application.TravelApplicationReply;
import de.norvovex.tracking.travel.application.TravelApplicationRequest;
import de.norvovex.tracking_2.TimeTrackerBase;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ProjectileBackendImpl implements ProjectileBackend {
    
    
    private Projectile projectile;
    
    
    /**
     * Holds either a time tracker with its employee, a reply, or an exception, depending on which
     * constructor was used. Only the fields set by that constructor are meaningful.
     */
    class TimeTrackerBaseHelper<T> {
        
        TimeTrackerBase base;
        Exception exception;
        Reply<T> reply;
        Document employee;
        
        
        public TimeTrackerBaseHelper(Reply<T> reply) {
            this.reply = reply;
        }
        
        
        public TimeTrackerBaseHelper(Document employee, TimeTrackerBase base) {
            this.employee = employee;
            this.base = base;
        }
        
        
        public TimeTrackerBaseHelper(Exception ex) {
            this.exception = ex;
        }
        
    }
    
    
    
    
    //=========================================================================
    // Travel Applications
    //=========================================================================
    
    
    @Override
    public Reply<TravelApplication> listTravelApplications( 
        TravelApplicationFilter filter,
        List<String> bsmExtraFields ) {
        
        // The reply is capped at the filter's maximum entry count. The query itself has no limit.
        Reply<TravelApplication> result = 
            new Reply<TravelApplication>(
                TravelApplication.class, filter.getMaxEntryCount() );
        
        Query query = Query.create( true, "TravelApplication" );
        // showMine takes precedence over employeeId. With neither set, all travel applications are
        // listed.
        if( filter.getShowMine() ) {
        
            query.add( 
                Query.exp( "Employee", 
                Comparator.Type.Equal, new Value( projectile.getUser() ) ) );            
       
        } else
        
        if( J.notNull( filter.getEmployeeId() ) ) {
            
            query.add(
                Query.exp( "Employee", Comparator.Type.Equal, 
                    new Value( new DocumentLink( 
                        "Default", "Employee", new Value( filter.getEmployeeId() ) ) ) ) );
            
        }
        

        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {

            TravelApplicationBean bean = new TravelApplicationBean();
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }        
        
        return result;
        
    }
    
    
    
    
    @Override
    public EntityReply<TravelApplication> createTravelApplication( 
        TravelApplication entity ) {
        
        return createAndSave( "TravelApplication", entity, 
            TravelApplication.class, 
            new TravelApplicationBean(), 
            new TravelApplicationBean(), true );
        
    }
    
    
    
    
    @Override
    public EntityReply<TravelApplication> getTravelApplication( 
        String id, List<String> bsmExtraFields ) {
        
        return read( "TravelApplication", id, 
            new TravelApplicationBean(), TravelApplication.class, bsmExtraFields );
        
    }
            
    
    
    
    @Override
    public EntityReply<TravelApplication> updateTravelApplication( 
        String id, TravelApplication entity ) {
        
        // The stored entity is read before the update because the old status is needed to detect
        // the transition. A missing record gives a null old status, so any non-null new status
        // counts as a change.
        TravelApplication oldTravelApplication = getTravelApplication( id, null ).getEntity();
        String oldStatus = oldTravelApplication == null ? null : oldTravelApplication.getTravelApplicationChecked();
        String newStatus = entity.getTravelApplicationChecked();
        
        // The workflow starts only on a transition into APPLIED_FOR_CLEARANCE. Re-sending the same
        // status, or moving to any other status, saves the entity without starting it.
        boolean startWorkflow = ( ! J.equal( oldStatus, newStatus ) ) &&
            J.equal( newStatus, TravelApplicationStatus.APPLIED_FOR_CLEARANCE.getName() );
        
        // Cleared before the generic update so the status field is never written directly; a
        // change to "applied for clearance" is applied only through the workflow started below.
        entity.setTravelApplicationChecked( null );
        EntityReply<TravelApplication> reply = updateAndSave(
            "TravelApplication", id, entity, TravelApplication.class, 
            new TravelApplicationBean(),
            new TravelApplicationBean() );
        
        if( ! reply.isOk() ) {
            return reply;
        }
        
        // From here on the saved entity is used, so the employee and travel begin date come from
        // what was stored, not from the request alone.
        entity = reply.getEntity();
        
        if( startWorkflow ) {

            Application application = projectile.getApplication();
            
            TravelApplicationRequest request = new TravelApplicationRequest();
            
            try {
                // An old status that does not resolve leaves currentStatus unset, and the workflow
                // still starts.
                request.currentStatus = TravelApplicationStatus.forName( oldStatus );
            } catch( ClassNotFoundException ex ) {
            }
            
            try {
                request.employee = application.load( 
                    new DocumentLink( "Default", "Employee", new Value( entity.getEmployee() ) ) );
            } catch( DataNotFoundException ex ) {
                return new EntityReply<TravelApplication>(
                    Reply.notFound( 
                        Loc.name( "Employee" ).append( entity.getEmployee() ).toString( application ) ) );
            }

            try {
                request.travelApplicationDoc = application.load( 
                    new DocumentLink( "Default", "TravelApplication", new Value( id ) ) );
                Document travelApplication = request.travelApplicationDoc;
                // The foreign invoice link is followed only when the field exists and holds a
                // value. Any failure while following it aborts with an error reply, after the
                // entity was already updated.
                if( travelApplication.has( "ForeignInvoice" ) && ( ! travelApplication.get( "ForeignInvoice" ).isNull() ) ) {
                    try {
                        request.foreignInvoice = travelApplication.followLink( "ForeignInvoice" );
                    } catch( Exception ex ) {
                        return new EntityReply<TravelApplication>( ex, projectile.getApplication() );
                    }
                }
            } catch( DataNotFoundException ex ) {
                return new EntityReply<TravelApplication>(
                    Reply.notFound( 
                        Loc.name( "TravelApplication" ).append( id ).toString( application ) ) );
            }
            
            request.travelBeginDate = new DateTime( entity.getTravelBeginDate() );
            
            TravelApplicationReply applicationReply = TravelApplicationManager.startTravelApplication( application, request );
            
            if( applicationReply.message != null ) {
                reply.setMessage( applicationReply.message.toString( application ) );
            }
            // The entity was already saved at this point. A failed workflow start only marks the
            // reply as an application error and does not roll back the update.
            if( ! applicationReply.ok ) {
                reply.setStatusCode( StatusCode.APPLICATION_ERROR );
            }

            // The reply is refreshed after the workflow ran, because the workflow may have changed
            // the stored status and fields. The saved entity from before would be stale.
            reply.setEntity( getTravelApplication( id, null ).getEntity() );
            
        }
        
        return reply;
        
    }
    
    
    
    
    @Override
    public Reply<?> deleteTravelApplication( String id ) {
        
        return delete( "TravelApplication", id );
        
    }
    

    
    
    //=========================================================================
    // Travel Details
    //=========================================================================
    
    
    @Override
    public Reply<TravelDetail> listTravelDetails( TravelDetailFilter filter,
            List<String> bsmExtraFields ) {
        
        Reply<TravelDetail> result = 
            new Reply<TravelDetail>(
                TravelDetail.class, filter.getMaxEntryCount() );
        
        Query query = Query.create( true, "TravelDetail" );    
        // Without a travel application id, all travel details are listed.
        if( filter.getTravelApplicationId() != null ) {

            query.add( Query.exp( "TravelApplication", 
                Comparator.Type.Equal, new Value( new DocumentLink( 
                    "Default", "TravelApplication", 
                        new Value( filter.getTravelApplicationId() ) ) ) ) );
            
        }
       
        
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {

            TravelDetailBean bean = new TravelDetailBean();
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }        
        
        return result;
        
    }
    
    
    
    
    @Override
    public EntityReply<TravelDetail> createTravelDetail( TravelDetail entity ) {
        
        return createAndSave( "TravelDetail", entity, 
            TravelDetail.class, 
            new TravelDetailBean(), 
            new TravelDetailBean(), true );
        
    }
    
    
    
    
    @Override
    public EntityReply<TravelDetail> getTravelDetail( 
        String id, List<String> bsmExtraFields ) {
        
        return read( "TravelDetail", id, 
            new TravelDetailBean(), TravelDetail.class, bsmExtraFields );
        
    }
            
    
    
    
    @Override
    public EntityReply<TravelDetail> updateTravelDetail( 
        String id, TravelDetail entity ) {
        
        return updateAndSave(
            "TravelDetail", id, entity, TravelDetail.class, 
            new TravelDetailBean(),
            new TravelDetailBean() );
        
    }
    
    
    
    
    @Override
    public Reply<?> deleteTravelDetail( String id ) {
        
        return delete( "TravelDetail", id );
        
    } 
    
    
    //=========================================================================
    // FlatRates
    //=========================================================================
    
    
    @Override
    public Reply<FlatRate> listFlatRates( 
        FlatRateFilter filter, List<String> bsmExtraFields ) {
        
        Reply<FlatRate> result = new Reply<FlatRate>( 
            FlatRate.class, filter.getMaxEntryCount() );
        
        Query query = Query.create( true, "FlatRate" );        
        
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {

            FlatRateBean bean = new FlatRateBean();
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }
        
        return result;
        
    }
    
    
    
    
    @Override
    public EntityReply<FlatRate> getFlatRate( String id, List<String> bsmExtraFields ) {
        
        return read( "FlatRate", id, new FlatRateBean(), FlatRate.class, bsmExtraFields );
        
    }
    

    
    //=========================================================================
    // Team Ballots 
    //=========================================================================
    
    
    @Override
    public Reply<Ballot> listBallots( BallotFilter filter, List<String> bsmExtraFields ) {
        
        Application application = projectile.getApplication();
        BallotManager ballotManager = (BallotManager)
            application.getComponentOfType( BallotManager.class );        
        
        Reply<Ballot> reply = new Reply<Ballot>( Ballot.class, filter.getMaxEntryCount() );
        
        WorkflowContainer workflowContainer = WorkflowContainer.getInstance();
        DirectoryService directoryService = (DirectoryService)
            application.getComponentOfType( DirectoryService.class );
                
        //
        // Fetch my own ballots...
        //
        for( String id : ballotManager.getOpenBallots() ) {

            try {

                com.cyteto.v20.workflow.Ballot ballot = 
                    ballotManager.getBallot( id );
                
                Ballot bean = createBallotBean( application, ballot, null, 
                    workflowContainer, directoryService );
                
                reply.add( bean );
                
            } catch( WorkflowException ex ) {
                application.log( ex );
            }
            
        }       

        
        //
        // Fetch ballots of others, if I am a deputy for them...
        //
        DelegationManager delegationManager = DelegationManager.getInstance();
        // Delegations are looked up for today's local date, so only deputies who are active today
        // see the ballots of others. isDelegator uses the same date rule, which keeps listing and
        // voting consistent.
        Collection<User> delegators = (Collection<User>) (Collection) delegationManager.getDelegators( application.getUser(), new PureDate( application.getLocalTime().today() ) );
        for( User delegator : delegators ) {

            // Each delegator's open ballots are added under a suffixed id, so a ballot open for
            // both users appears twice with different ids.
            for( String id : ballotManager.getOpenBallots( delegator ) ) {

                try {

                    com.cyteto.v20.workflow.Ballot ballot = 
                        ballotManager.getBallot( id );

                    Ballot bean = createBallotBean( application, ballot, 
                        delegator.getId(), workflowContainer, directoryService );
                    
                    reply.add( bean );

                } catch( WorkflowException ex ) {
                    application.log( ex );
                }

            }

        }
        
        return reply;
        
    }

    
    
    
    private BallotBean createBallotBean(
        Application application,
            com.cyteto.v20.workflow.Ballot ballot,
            Integer delegator, WorkflowContainer workflowContainer, 
            DirectoryService directoryService ) {
        
        BallotBean bean = new BallotBean();

        String id = ballot.getId();
        // A delegated ballot gets a distinct id so it does not collide with the same ballot listed
        // for the current user. getBallot and updateBallot strip the suffix again.
        if( delegator != null ) {
            id += ( "_DELEGATOR_" + delegator );
        }

        bean.setId( id );
        if( delegator != null ) {
            bean.setDelegator( "" + delegator );
        }
        bean.setName( ballot.getName() );

        // The description parts are joined with an HTML line break, so the description is meant to
        // be shown as HTML.
        StringList desc = new StringList( " <br> " );
        
        BallotStatus ballotStatus = new BallotStatus( 
            application, directoryService, ballot, workflowContainer );
        
        desc.add( ballotStatus.getWorkflowDescription() );

        desc.add( ballot.getDescription() );
        
        // Add the workflow fields shown in the ballot view
        try {

            PropertySet props = 
                workflowContainer.getPropertySet( ballot.getWorkflowId() );
            
            WorkflowClass workflowClass = 
                workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );
            
            Collection<?> availableValues = props.getKeys();

            // Actions and fields are reloaded before reading the properties, so the field list
            // matches the workflow class definition.
            workflowClass.reloadActionsAndFields( application, null );
            WorkflowProperties properties = workflowClass.getWorkflowProperties();
                            
            if( properties != null ) {

                for( int i = 0; i < properties.size(); i++ ) {

                    WorkflowField field = properties.get( i );

                    if( field.getShowInBallotView() ) {

                        Value value = null;
                        // Only fields marked for the ballot view that also have a stored property
                        // are shown. Fields without a value are left out rather than shown empty.
                        if( availableValues.contains( field.getPropertyName() ) ) {

                            try {

                                Object object = 
                                    OsWorkflowUtils.mapStringToObject( 
                                        props.getString( field.getPropertyName() ) );
                                
                                // The stored string is mapped back to an object and converted to a
                                // Value of the field's document type. Any other object type falls
                                // back to its string form.
                                if( object instanceof String ) {
                                    value = new Value( (String) object, field.getDocumentField().getType() );
                                } else
                                if( object instanceof Value ) {
                                    value = (Value) object;
                                } else
                                if( object instanceof DocumentLink ) {
                                    value = new Value( (DocumentLink) object );
                                } else
                                if( object instanceof Date ) {
                                    value = new Value( new DateTime( (Date) object ), 
                                        field.getDocumentField().getType() );
                                } else
                                if( object instanceof DateTime ) {
                                    value = new Value( (DateTime) object, field.getDocumentField().getType() );
                                } else
                                if( object instanceof Double ) {
                                    value = new Value( ( (Double) object ).doubleValue(), field.getDocumentField().getType() );
                                } else
                                if( object == null ) {
                                    value = new Value( field.getDocumentField().getType() );
                                } else {
                                    value = new Value( "" + object, field.getDocumentField().getType() );
                                }
                                
                                String caption = field.getDocumentField().getCaption().toString( application );
                                desc.add( caption + ": " + value );
                                
                            } catch( Exception ex ) {
                                
                                application.log( ex );
                                
                            }

                        }

                    }

                }

            }
            
        } catch( Exception ex ) {
            application.log( ex );
        }

        bean.setDescription( desc.toString() );    
        
        return bean;
        
    }
    
    
    
    
    @Override
    public EntityReply<Ballot> getBallot( String id, List<String> bsmExtraFields ) {
        
        Integer delegator = null;
        if( id.indexOf( "_DELEGATOR_" ) != -1 ) {
            // Ids handed out for delegated ballots have the form "<ballotId>_DELEGATOR_<userId>",
            // for example "b17_DELEGATOR_42" gives delegator 42 and ballot "b17". This split
            // undoes the suffix added in createBallotBean.
            delegator = Value.toInt( J.afterFirst( id, "_DELEGATOR_" ) );
            id = J.beforeFirst( id, "_DELEGATOR_" );
        }
        
        Application application = projectile.getApplication();
        BallotManager ballotManager = (BallotManager)
            application.getComponentOfType( BallotManager.class );
        
        try {
        
            com.cyteto.v20.workflow.Ballot ballot = 
                ballotManager.getBallot( id );
        
            WorkflowContainer workflowContainer = WorkflowContainer.getInstance();
            DirectoryService directoryService = (DirectoryService)
                application.getComponentOfType( DirectoryService.class );
        
            BallotBean bean = createBallotBean( application, ballot, 
                delegator, workflowContainer, directoryService );
        
            return new EntityReply<Ballot>( Ballot.class, bean  );
        
        } catch( Exception ex ) {
            return new EntityReply<Ballot>( ex, projectile.getApplication() );
        }
        
    }
    
    
    
    
    @Override
    public EntityReply<Ballot> updateBallot(String id, Ballot entity) {

        Integer delegator = null;
        if( id.indexOf( "_DELEGATOR_" ) != -1 ) {
            delegator = ( Integer ) Value.toInt( J.afterFirst( id, "_DELEGATOR_" ) );
            id = J.beforeFirst( id, "_DELEGATOR_" );
        }
        
        Application application = projectile.getApplication();

        try {
            
            BallotManager ballotManager = (BallotManager)
                application.getComponentOfType( BallotManager.class );
            
            com.cyteto.v20.workflow.Ballot ballot = 
                ballotManager.getBallot( id );
            if( ballot == null ) {
                return new EntityReply<>( Reply.notFound( Loc.name( "Ballot" ).append( id ).toString( application ) ) );
            }
            
            // A delegator that does not currently delegate to this user is answered like a missing
            // ballot. This keeps a caller from voting for arbitrary users by editing the id
            // suffix.
            if( delegator != null && ! isDelegator( application, delegator ) ) {
                return new EntityReply<>( Reply.notFound( Loc.name( "Ballot" ).append( id ).toString( application ) ) );
            }

            // A ballot that already has a result is rejected before the vote is checked.
            if( ballot.hasResult() ) {
                
                //Instant-Fehlermeldung, falls bereits abgestimmt wurde
                return new EntityReply<>( StatusCode.VALIDITY_WARNINGS, 
                    application.getCaption( "Error", "Already Completed" ) );
                
            }
            
            //
            // Make sure the entity is filled properly
            //
            if( bool( entity.getAccepted() ) || bool( entity.getRejected() ) ) {
                
                //
                // Make sure this is an accepted XOR rejected opinion. 
                // Catch invalid call in order to return an expressive message.
                //
                if( bool( entity.getAccepted() ) && bool( entity.getRejected() ) ) {
                    return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                        Phrase.select( "Acceped, Rejected" ).toString( application ) );
                }
                
                String comment = entity.getComment();
                
                
                //
                // Make sure a comment is filled, if required.
                //
                WorkflowContainer workflowContainer = WorkflowContainer.getInstance();
                String workflowName = 
                    workflowContainer.getWorkflowName( ballot.getWorkflowId() );
                
                WorkflowConfig config = workflowContainer
                    .getWorkflowConfig( application.getClientId(), workflowName );
                
                // A given comment gets a trailing newline. An empty one is allowed only when the
                // workflow config does not require a comment, and then becomes "".
                if( J.notNull( comment ) ) {
                    
                    comment = 
                        comment 
                        + "\n";
                    
                } else {
                                        
                    if( config.getCommentRequired() ) {
                    
                        return new EntityReply<>( 
                            StatusCode.VALIDITY_ERROR, 
                            Phrase.mustNotBeEmpty( Loc.name( "Comment" ) )
                                .toString( application ) );
                        
                    }
                    
                    comment = "";
                    
                }
                
                // The stored text is prefixed with the voter's display name and the current time.
                // For example "\nAnn (…):\nOK\n" for the comment "OK".
                comment = "\n" + application.getUserDisplayName( false ) + 
                    " (" + application.now() + "):\n" 
                    + 
                    comment;
                
                //
                // Store the comment in the workflow properties before voting
                //

                PropertySet props = 
                    workflowContainer.getPropertySet( ballot.getWorkflowId() );
                // The comment is written into the workflow property set before vote() runs, so the
                // workflow steps triggered by the vote can read it.
                props.setString( "comments", comment );

                WorkflowClass workflowClass = 
                    workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );

                ActionContext actionContext = (ActionContext)
                    application.getComponentOfType( ActionContext.class );

                //
                // Are we voting for someone else?
                //
                WorkflowUser delegateUser = null;
                if( delegator != null ) {
                    
                    User user = application.getAccessManager()
                        .getUserById( application.getClientId(), delegator );
                    
                    // With a delegator, the vote is cast in the name of that user. Without one,
                    // delegateUser stays null and the vote counts for the current user.
                    delegateUser = new BsmWorkflowUser( user );
                    
                }

                ballotManager.vote( 
                    comment, bool( entity.getAccepted() ), 
                    ballot.getId(), actionContext, 
                    workflowClass.getWorkflowProperties(), null, delegateUser );
            
                // A successful vote returns OK without an entity.
                return new EntityReply<Ballot>( StatusCode.OK, null );
                
            }
            
            return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                Phrase.select( "Acceped, Rejected" ).toString( application ) );
        
        } catch( WorkflowHasEndedException ex ) {
            
            return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                WorkflowHasEndedException.MESSAGE.toString( application ) );
            
        } catch( UnregisteredVoterException ex ) {
            
            // An unregistered voter gets the same message as an ended workflow.
            return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                WorkflowHasEndedException.MESSAGE.toString( application ) );
        
        } catch( VoteInvalidException ex ) {
            
            return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                ex.getLocalizedMessage( application ) );
            
        } catch( WorkflowException ex ) {

            return new EntityReply<>( ex, application );
        
        } catch( NumberFormatException ex ) {
        
            return new EntityReply<>( ex, application );
        
        } catch( PropertyException ex ) {
        
            return new EntityReply<>( ex, application );
        
        } catch( StoreException ex ) {
        
            return new EntityReply<>( ex, application );
        
        } catch( com.opensymphony.workflow.WorkflowException ex ) {
            
            return new EntityReply<>( ex, application );
        
        }
        
    }
    
    
    /**
     * Maps null to false, so unset flags in a request count as not selected.
     */
    private boolean bool( Boolean flag ) {
        return ( flag == null ) ? false : flag;
    }
    
    
    /**
     * True only if the user with this id delegates to the current user today.
     */
    private boolean isDelegator( Application application, Integer delegator ) {
        DelegationManager delegationManager = DelegationManager.getInstance();
        Collection<User> delegators = (Collection<User>) (Collection) delegationManager.getDelegators( application.getUser(), new PureDate( application.getLocalTime().today() ) );
        for( User user : delegators ) {
            // Ids are compared as int values, so Integer identity plays no role.
            if( delegator.intValue() == user.getId() ) {
                return true;
            }
        }
        return false;
    }
    

    
    
    //=========================================================================
    // Company Vehicles
    //=========================================================================
    
    
    @Override
    public Reply<Vehicle> listVehicles( VehicleFilter filter, List<String> bsmExtraFields ) {

        Reply<Vehicle> result = new Reply<Vehicle>( Vehicle.class, filter.getMaxEntryCount() );
        
        Query query = Query.create( true, "Vehicle" );        
        
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {

            VehicleBean bean = new VehicleBean();
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }
        
        return result;
        
    }

    
    
    
    @Override
    public EntityReply<Vehicle> getVehicle( String id, List<String> bsmExtraFields ) {
        
        return read( "Vehicle", id, 
            new VehicleBean(), Vehicle.class, bsmExtraFields );
        
    }
    

    
    
    //=========================================================================
    // Time Management
    //=========================================================================
    
    
    @Override
    public Reply<FreeJob> listFreeJobs( 
        FreeJobFilter filter, List<String> bsmExtraFields ) {

        Application application = projectile.getApplication();
        
        PureDate today = new PureDate( application.getLocalTime().today() );
        // The time tracker is built for today only. All job filters are off, so every free job is
        // returned.
        TimeTrackerBaseHelper<?> helper = getTimeTracker( 
            application, true, null, today, today, 1 );
        
        boolean filterOccupation = false;
        boolean filterUnit = false;
        boolean filterProject = false;
        boolean filterAbstract = false;
        boolean filterLimited = false;
        ValueList freeJobs = helper.base.getFreeJobs( 
            filterOccupation, filterUnit, filterProject, 
            filterAbstract, filterLimited, null );
        
        Reply<FreeJob> result = new Reply<>( FreeJob.class, filter.getMaxEntryCount() );
        for( Value value : freeJobs ) {            
            
            FreeJobBean bean = new FreeJobBean();
            DocumentLink link = value.documentLinkValue();
            Document document = link.checkDocument();
            // A link that was not resolved yet is loaded. If the job no longer exists, document
            // stays null and is still passed on to the bean.
            if( document == null ) {
                try {
                    document = application.load( link );
                } catch( DataNotFoundException ex ) {
                }
            }
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }
        
        return result;
        
    }

    
    
    
    @Override
    public EntityReply<FreeJob> getFreeJob( String id, List<String> bsmExtraFields ) {
        
        return read( "Job", id, new FreeJobBean(), FreeJob.class, bsmExtraFields );
        
    }
    
    
}
