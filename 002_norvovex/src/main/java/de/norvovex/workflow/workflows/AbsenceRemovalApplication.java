/*
 * Runs a workflow in which an employee asks to remove a recorded absence over a date range. The
 * static start method puts the range, the absence type, an optional mandatory-leave flag and a
 * comment into an argument map. It then starts the workflow, switching to the employee's own
 * workflow user when that user differs from the caller. At step 1, initActions reads those values
 * as transient variables, persists them under fixed keys and files the removal request on the
 * employee. The approval and rejection handlers, the instance markers and the optional
 * absence-sheet action later read those same persisted keys back.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.tracking.absence.application.AbsenceApplicationManager;
import de.norvovex.tracking.absence.application.AbsenceApplicationReply;
import de.norvovex.tracking.absence.application.AbsenceApplicationRequest;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.osworkflow.function.AbstractProjectileFunction;
import de.norvovex.workflow.util.Voters;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbsenceRemovalApplication
    extends com.cyteto.v20.workflow.base.AbstractWorkflowClass
    implements ProjectileWorkflowStandards {
    
    /**
     * Name of the optional extra action; performExtraAction reacts only to an action with exactly
     * this name.
     */
    private final static String ABSENCE_SHEET = "AbsenceSheet";
    
    /**
     * Produces eight digits, year first, for the date parts of the instance marker.
     */
    private DateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd" );
    
    
    /**
     * Builds four read-only ballot fields whose names match the keys that initActions persists,
     * and adds the absence-sheet action only when the client config asks for it.
     */
    public AbsenceRemovalApplication( Application application ) {
        
        // The Voters component from the application serves as voter resolver, and the enum
        // constant name serves as the workflow type.
        super(
            application.getComponentOfType( Voters.class ),
            application,
            ProjectileWorkflow.Type.AbsenceRemovalApplication.name() );
        
        // A separate component application for the same client is used only to look up the project
        // workflow config.
        ComponentApplication ca = new ComponentApplication( application.getClientId() );
        

        ProjectWorkflowConfig config = ca.getComponentOfType( ProjectWorkflowConfig.class );
        
        // When this flag is off, extraActions stays without the sheet action, so getActions never
        // offers it.
        if( config.getShowAbsentSheetInBallotView() ) {
        
        	Action action = new Action( ABSENCE_SHEET, new LocalizedString("Holiday", "Absence sheet"), null, true, true, null, null, null, null, null, null, (byte) 5 );
         
        	extraActions.add(action);
        }
        
        
        
        // CONSTRUCT THE EMPLOYEE WORKFLOW FIELD
        
        SimpleDocumentField documentField = new SimpleDocumentField(
            application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
        
        // Turning Enabled off lets voters see the employee without editing it.
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        
        // The name employeeLink must match the key persisted in initActions, read back in
        // createInstanceMarker and returned by getRelatedDocumentFieldName.
        SimpleWorkflowField workflowField = new SimpleWorkflowField(
            "employeeLink", documentField );
        
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        
        workflowProperties.addField( workflowField );
        
        
        // CONSTRUCT THE START DATE WORKFLOW FIELD
        
        documentField = new SimpleDocumentField(
            application.getTemplate( "Default", "Job" ).getField( "BeginDatePlanning" ) );
        
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        documentField.setCaption( new LocalizedString( "Document", "Start" ) );
        
        // The name startDate matches the persisted key that the approval, rejection and marker
        // code read back.
        workflowField = new SimpleWorkflowField(
            "startDate", documentField );
        
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        
        workflowProperties.addField( workflowField );
        
        
        // CONSTRUCT THE END DATE WORKFLOW FIELD
        
        documentField = new SimpleDocumentField(
            application.getTemplate( "Default", "Job" ).getField( "EndDatePlanning" ) );
        
        documentField.setCaption( new LocalizedString( "Document", "End" ) );
        
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        
        // The name endDate matches the persisted key that the approval, rejection and marker code
        // read back.
        workflowField = new SimpleWorkflowField(
            "endDate", documentField );
        
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        
        workflowProperties.addField( workflowField );
        
        
        
        // CONSTRUCT THE ABSENCE TYPE WORKFLOW FIELD
        
        documentField = new SimpleDocumentField(
            application.getTemplate( "Default", "WorkingTime" ).getField( "Presence" ) );
        
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
        
        workflowField = new SimpleWorkflowField(
            "absenceType", documentField );
        
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        
        workflowProperties.addField( workflowField );
        
    }






  
    /**
     * Returns the constructor-built list, so the sheet action appears only when the config flag
     * was set at construction.
     */
    public List<Action> getActions() {
        return extraActions;
    }






    /**
     * Any action other than the absence sheet is ignored.
     */
    public void performExtraAction( Action action, Ballot ballot, ContextData contextData ) {
    	
        if( action.getName().equals(ABSENCE_SHEET) ) {
        	
        	try {

        		Application application = contextData.getApplication();

        		boolean mandatoryLeave = false;
        		
        		// The raw property is checked first so that unpersist runs only when start
        		// supplied the flag; the flag becomes true only for a trimmed "1", matching the
        		// "1"/"0" that start writes.
        		if(contextData.getPropertySet().getString("mandatory_leave") != null){
        		
        			String ml = contextData.unpersist("mandatory_leave").stringValue();
        			
        			if( ml != null && ml.trim().equals("1") ){
        			
        				mandatoryLeave = true;
        			
        			}
        		
        		}
        		
        		// Print the absence times sheet to a fileset and show it in a new view
        		AbsenceApplicationRequest absenceApplicationRequest = new AbsenceApplicationRequest();
        		// The sheet is built for the workflow initiator's employee, not for the user who
        		// clicks the action.
        		absenceApplicationRequest.employee = AbstractProjectileFunction.getEmployee(contextData.getInitiator(), contextData ); 
        		// Start and end are passed as DateTime values, whereas approvalActions converts
        		// them to Date.
        		absenceApplicationRequest.start = contextData.unpersist( "startDate" ).dateTimeValue();
        		absenceApplicationRequest.end = contextData.unpersist( "endDate" ).dateTimeValue();
        		absenceApplicationRequest.mandatoryLeave = mandatoryLeave;
        		absenceApplicationRequest.absenceType = WorkingTimeType.forName( contextData.unpersist( "absenceType" ).stringValue() );
        		AbsenceApplicationReply reply = new AbsenceApplicationReply();
        	    AbsenceApplicationManager.printAbsentTimesSheet( absenceApplicationRequest, false, null, reply );
        	        	    
				// A reply without a fileset shows nothing and raises no error.
				if(reply.fileset != null) {
				
					// The "_new" target opens the printed sheet in a separate view.
					FilesetView filesetView = new FilesetView( 
							application,
							application.getCaption( "Application", "Fehlzeitenmeldung" ),
							reply.fileset, "_new");
					
					application.show(filesetView);
					
				}
	    		
	    	}
	    	catch( Exception ex ) {
	    		
	    		// Failures are only logged, so a broken sheet never disturbs the ballot itself.
	    		BsmLogger.logger.error( "Error while printing absence sheet", ex );
	    	}
	    	
        }
        	
    }
    
    
    

    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }






    /**
     * Only step 1 does anything: it stores the start arguments and files the removal request, and
     * every other step returns at once.
     */
    public void initActions( ContextData contextData, int step )
        throws WorkflowException {
        
        if( step == 1 ) {
            
            try {
                
                Application application = contextData.getApplication();
                
                // Here the employee comes from the calling user, while the later handlers resolve
                // it from the initiator.
                Employee employee = AbstractProjectileFunction.getEmployee( contextData.getContext().getCallingUser(), contextData );
                
                // These transient variables are the map entries put in by start; a wrong type
                // raises ClassCastException, which ends up wrapped below.
                Date start = (Date)contextData.getTransientVars().get( "startDate" );
                Date end = (Date)contextData.getTransientVars().get( "endDate" );
                WorkingTimeType absenceType = (WorkingTimeType)contextData.getTransientVars().get( "absenceType" );
                

                // Persist transient variables
                
                contextData.persist( "employeeLink", new Value( new DocumentLink( "Default", "Employee", new Value( employee.getId() ) ) ) );
                // Dates are stored as DateTime with TYPE_DATE, so later readers get them through
                // dateTimeValue.
                contextData.persist( "startDate", new Value( new DateTime( start ), Value.TYPE_DATE ) );
                contextData.persist( "endDate", new Value( new DateTime( end ), Value.TYPE_DATE ) );
                // Only the type's name is stored, and WorkingTimeType.forName restores it; a
                // missing type throws here and fails the step.
                contextData.persist( "absenceType", new Value( absenceType.getName() ) );
                
                String mandatoryLeave = (String)contextData.getTransientVars().get( "mandatory_leave" );

                // The flag is persisted only when start supplied it, and performExtraAction relies
                // on its absence to mean false.
                if(mandatoryLeave != null){

                	contextData.persist("mandatory_leave", new Value(mandatoryLeave, Value.TYPE_STRING));
                	
                }

                // Apply

                EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
                
                // This runs after all values are persisted, so the approval and rejection handlers
                // can rebuild the same arguments.
                employee.applyForAbsenceRemoval( start, end, entityFactory, absenceType );
                
            } catch( Exception ex ) {
                
                // Every failure becomes a WorkflowException, so the workflow step does not
                // complete.
                throw new WorkflowException( "Error applying for holiday", ex );
            }
        }
    }
    
    
    
    /**
     * Rebuilds the arguments from the persisted keys and approves the removal on the initiator's
     * employee.
     */
    public void approvalActions( ContextData contextData )
        throws WorkflowException {
        
        try {

            Application application = contextData.getApplication();

            EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );

            // getTime turns the stored DateTime back into the Date that the employee methods take.
            Date startDate = contextData.unpersist( "startDate" ).dateTimeValue().getTime();
            
            Date endDate = contextData.unpersist( "endDate" ).dateTimeValue().getTime();
            
            WorkingTimeType absenceType = WorkingTimeType.forName( contextData.unpersist( "absenceType" ).stringValue() );
            
            Employee employee = AbstractProjectileFunction.getEmployee( contextData.getInitiator(), contextData );
            
            employee.approveAbsenceRemoval(
                startDate, endDate, entityFactory, absenceType );
            
        }        
        catch( Exception ex ) {
            
            throw new WorkflowException( "Error approving absence", ex );
        }
    }
    
    
    
    /**
     * Mirrors approvalActions with the same persisted arguments, but calls denyAbsenceRemoval.
     */
    public void rejectionActions( ContextData contextData )
        throws WorkflowException {
        
        try {
            
            Application application = contextData.getApplication();
            
            EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
            
            Date startDate = contextData.unpersist( "startDate" ).dateTimeValue().getTime();
            
            Date endDate = contextData.unpersist( "endDate" ).dateTimeValue().getTime();
            
            WorkingTimeType absenceType = WorkingTimeType.forName( contextData.unpersist( "absenceType" ).stringValue() );
            
            Employee employee = AbstractProjectileFunction.getEmployee( contextData.getInitiator(), contextData );
            
            employee.denyAbsenceRemoval(
                startDate, endDate, entityFactory, absenceType );
            
        }        
        catch( Exception ex ) {
            
            throw new WorkflowException( "Error approving absence", ex );
        }
    }
    
    
    
    public void cancelActions( ContextData contextData ) throws WorkflowException {
    }






    /**
     * Builds the marker from the start arguments before any value is persisted, taking the user
     * from the current application.
     */
    public String createInstanceMarker( Application application, Map<String,Object> argsMap ) {
        
        Date startDate = (Date)argsMap.get( "startDate" );
        Date endDate = (Date)argsMap.get( "endDate" );
        WorkingTimeType absenceType = (WorkingTimeType)argsMap.get( "absenceType" );
        
        return createInstanceMarker( startDate, endDate, application.getUser(), absenceType );
    }






    /**
     * Builds the marker from persisted values and resolves the user from the stored employee link,
     * so it matches the marker built from the start arguments only when the employee's first key
     * is the user name.
     */
    public String createInstanceMarker( ContextData contextData ) {

        try {
                
            Value startDate = contextData.unpersist( "startDate" );
            Value endDate = contextData.unpersist( "endDate" );
            Value absenceType = contextData.unpersist( "absenceType" );
            Value initiator = contextData.unpersist( "employeeLink" );
            User user = null;
            
            // Without a stored employee link the user stays null and its marker segment is empty.
            if( initiator != null ) {
            
                Application application = contextData.getApplication();
                
                DocumentLink employee = initiator.documentLinkValue();

                AccessManager accessManager = application.getAccessManager();
                
                String clientId = application.getClientId();

                if( employee != null ) {

                    try {
                        
                        // The first key of the employee link is used as the user name for the
                        // lookup.
                        String employeeKey = Links.getFirstKey( application, employee );
                        
                        user = accessManager.getUserByName(
                            clientId, employeeKey );

                    } catch( DataNotFoundException ex ) {

                        // An unknown user is only logged, and the user segment of the marker stays
                        // empty.
                        application.log( ex );

                    }

                } else

                    application.log( "could not find workflow initiator '" + initiator + "'" );

            }
            
            
            
            // A missing start, end or type turns into null here and then into an empty segment,
            // except for the type.
            return createInstanceMarker(
                startDate == null ? null : startDate.dateValue().getTime(),
                endDate == null ? null : endDate.dateValue().getTime(),
                user,
                absenceType == null ? null : WorkingTimeType.forName( absenceType.stringValue() ) );
        } catch( Exception ex ) {
            
            // Any other failure is reported as fatal and the instance gets no marker.
            BSM.fatal( ex, "Error creating instance marker for workflow instance" );
            return null;
        }
    }


    
    
    
    /**
     * Joins start, end, user id and type with dashes. Missing dates and user give empty parts, but
     * the type is appended as is, so with all four null the result is "---null".
     */
    private String createInstanceMarker( Date startDate, Date endDate, User user, WorkingTimeType absenceType ) {
        return
            ( startDate == null ? "" : dateFormat.format( startDate ) )
            + "-" + ( endDate == null ? "" : dateFormat.format( endDate ) )
            + "-" + ( user == null ? "" : user.getId() )
            + "-" + ( absenceType );
    }






    /**
     * Packs the request into the argument map that initActions reads as transient variables, then
     * starts the workflow under the config that fits the employee.
     */
    public static void start(
        Application application,
        Date start,
        Date end,
        Employee employee,
        WorkingTimeType absenceType,
        Boolean mandatoryLeave,
        String comment ) {

        Map<String,Object> args = new HashMap<String, Object>();
        args.put( "startDate", start );
        args.put( "endDate", end );
        args.put( "absenceType", absenceType );
        
        // A null flag leaves the key out entirely; true becomes "1" and false becomes "0".
        if(mandatoryLeave != null) {
        	String ml = "0";
        	if(mandatoryLeave.booleanValue()){
        		ml = "1";
        	}
            args.put("mandatory_leave", ml);
        
        }
        
        if( comment != null ) {

            // The comment is prefixed with a newline, the caller's display name and the current
            // time, and is stored under both comment keys.
            comment = "\n" + application.getUserDisplayName( false ) + " (" + application.now() + "):\n" + comment;
            args.put("init_comment", comment);
            args.put( "comments", comment );

        }
        
        
        
        // Make sure that the workflow is started in the employee's inbox if
        // the employee also has a workflow user.
        
        Application workflowApplication = application;
        User workflowUser = null;
        
        if( employee != null ) {
            
            DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
            
            // The employee is cast to EmployeeDocument so its document can be looked up as a
            // directory user.
            workflowUser = directoryService.getUser( application.getClientId(), ((EmployeeDocument)employee).getDocument() );
            
            // The context is switched only when the employee has a workflow user who differs from
            // the caller, so the instance lands in that user's inbox.
            if( workflowUser != null && ! workflowUser.equals( application.getUser() ) ) {
                
                ApplicationFactory applicationFactory = application.getComponentOfType( ApplicationFactory.class );
                
                workflowApplication = applicationFactory.create( workflowUser );
            }
        }
        
        // Start the workflow
        
        WorkflowStarting workflowStarting = workflowApplication.getComponentOfType( WorkflowStarting.class );
        
        WorkflowConfigRealm workflowConfigRealm = workflowApplication.getComponentOfType( WorkflowConfigRealm.class );
        
        // The verifier receives the employee's document and the arguments, so the realm can choose
        // the config that fits this employee.
        WorkflowConfigVerifier verifier = new WorkflowConfigVerifierImpl( ((EmployeeDocument)employee).getDocument(), args );
        
        WorkflowConfig workflowConfig = (WorkflowConfig)workflowConfigRealm.find(
            application.getClientId(),
            WorkflowConfigRealmType.WORKFLOW_CONFIG,
            ProjectileWorkflow.Type.AbsenceRemovalApplication.name(),
            verifier );
        
        // The components come from the possibly switched application, but the caller's application
        // is passed as the starting context.
        workflowStarting.startWorkflow(
            application, workflowConfig, args, AfterWorkflowStart.NO_ACTION );
    }

	/**
	 * Ties each instance to its employee through the persisted employeeLink value.
	 */
	@Override
	public String getRelatedDocumentFieldName() {
		return "employeeLink";
	}
    
    

    /**
     * Actions and fields stay as the constructor built them, whatever the delegator.
     */
    @Override
    public void reloadActionsAndFields( Application application, WorkflowUser delegator ) {
    	
    }

    
}
