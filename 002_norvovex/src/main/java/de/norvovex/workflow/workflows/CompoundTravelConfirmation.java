/*
 * Workflow that asks for confirmation of an employee's travels within a date range and stamps the
 * outcome on each matching travel. initActions stores the calling employee plus the start and end
 * dates, which the constructor also shows as read-only ballot fields. On approval or rejection,
 * getTravels finds that employee's travels still in CHECKING status within the range. Each one is
 * saved with a confirmed or rejected status, and its header status is updated to match. Three
 * extra actions let a voter open the employee, list the pending travels or draw a travel cost
 * chart for the same range.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.charts.monthlyTravelCostSheet.MonthlyTravelCostSheetChart;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.Travel;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.osworkflow.function.AbstractProjectileFunction;
import de.norvovex.workflow.util.Voters;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CompoundTravelConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements
          ProjectileWorkflowStandards {

    /**
     * The same name serves as the workflow variable, the ballot field and the related-document
     * field, so all three refer to the persisted employee link.
     */
    public final static String EMPLOYEE_VAR = "employee";

    /**
     * Each action name is also the caption key of its action, and performExtraAction picks the
     * branch by comparing the caption's text with these constants.
     */
    final static String SHOW_EMPLOYEE = "ShowEmployee";
    final static String SHOW_EMPLOYEE_TRAVELS = "ShowEmployeeTravels";
    final static String SHOW_TRAVEL_EXPENSES_CHART = "ShowTravelExpenses";


    public CompoundTravelConfirmation( Application application ) {

        super( application.getComponentOfType( Voters.class ), application, ProjectileWorkflow.Type.CompoundTravelConfirmation.name() );

        // Es sind Actions notwendig, um zusätzliche Aktionen auf dem Ticket durchführen zu können
        Action action1 =
              new Action( SHOW_EMPLOYEE, new LocalizedString( "Action", SHOW_EMPLOYEE ), null, true, true, null,
                          null, null, null, null, null, (byte) 5 );

        extraActions.add( action1 );

        // Es sind Actions notwendig, um zusätzliche Aktionen auf dem Ticket durchführen zu können
        Action action2 =
              new Action( SHOW_EMPLOYEE_TRAVELS, new LocalizedString( "Action", SHOW_EMPLOYEE_TRAVELS ), null, true,
                          true, null, null, null, null, null, null,  (byte) 5 );

        extraActions.add( action2 );

        // Es sind Actions notwendig, um zusätzliche Aktionen auf dem Ticket durchführen zu können
        Action action3 =
              new Action( SHOW_TRAVEL_EXPENSES_CHART, new LocalizedString( "Action", SHOW_TRAVEL_EXPENSES_CHART ),
                          null, true, true, null, null, null, null, null, null,  (byte) 5 );

        extraActions.add( action3 );

        // Field: "Employee" in Receipt
        SimpleDocumentField docField = new SimpleDocumentField( application.getTemplate( "Default", "Receipt" ).getField(
              "Employee" ) );
        // The fields are disabled, so voters can see the employee and dates but not edit them.
        // Each field also appears in the short and long messages.
        docField.getPropertiesMap().put( "Enabled", new Value( false ) );
        SimpleWorkflowField field = new SimpleWorkflowField( EMPLOYEE_VAR, docField );
        field.setShowInBallotView( true );
        field.setShowInShortMessage( true );
        field.setShowInLongMessage( true );
        workflowProperties.addField( field );

        // Field: "BeginDatePlanning" in Job
        docField = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "BeginDatePlanning") );
        docField.getPropertiesMap().put( "Enabled", new Value( false ) );
        // startDate and endDate borrow the Job planning date fields for display only. Their names
        // match the variables persisted in initActions and the $ placeholders in the message
        // pattern.
        field = new SimpleWorkflowField( "startDate", docField );
        field.setShowInBallotView( true );
        field.setShowInShortMessage( true );
        field.setShowInLongMessage( true );
        workflowProperties.addField( field );

        // Field: "EndDatePlanning" in Job
        docField = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "EndDatePlanning" ) );
        docField.getPropertiesMap().put( "Enabled", new Value( false ) );
        field = new SimpleWorkflowField( "endDate", docField );
        field.setShowInBallotView( true );
        field.setShowInShortMessage( true );
        field.setShowInLongMessage( true );
        workflowProperties.addField( field );

        LocalizedString message = new LocalizedString( "Workflow", "for $employee from $startDate to $endDate" );

        setMessagePattern( message );
    }


    @Override
    public List<Action> getActions() {
        return extraActions;
    }


    @Override
    public void performExtraAction( Action action, Ballot ballot, ContextData contextData ) {
        // The three action checks are independent ifs, not else-ifs. Any exception is only logged,
        // so a failing action never reaches the workflow engine.
        try {

            Application application = contextData.getApplication();

            DirectoryService directoryService = contextData.getDirectoryService();
            // The employee comes from the initiator's real user, not from the persisted employee
            // variable.
            Document employeeDocument =
                  directoryService.remapUser( (User) contextData.getInitiator().getRealUser() );

            DateTime start = contextData.unpersist( "startDate" ).dateValue();
            // ReportSelection is only read here, and it is passed unchanged into the chart
            // document.
            Value reportSelection = contextData.unpersist( "ReportSelection" );
            // The travel query uses this adjusted copy of the start, while the chart receives the
            // unadjusted start.
            DateTime startDate = new DateTime( start );
            startDate.setMidnight( false );
            startDate.add( Calendar.SECOND, -1 );  // one second back
            // end is adjusted on the value read back, and both the travel list and the chart use
            // the adjusted end.
            DateTime end = contextData.unpersist( "endDate" ).dateValue();
            end.setMidnight( true );  // Mitternacht ist immer eine Sekunde vor bzw. eine Sekunde zurück, also tagesgenau

            end.add( Calendar.SECOND, -1 );

            if ( action.getCaption().toString().equals( SHOW_EMPLOYEE ) ) {
                if ( employeeDocument != null ) {
                    application.show( employeeDocument );
                }
            }

            if ( action.getCaption().toString().equals( SHOW_EMPLOYEE_TRAVELS ) ) {

                // Access control is switched off for this list. Only travels of the employee still
                // in CHECKING status are included.
                Query query = new Query();
                query.setDocumentType( "Travel" );
                query.setAccessControl( false );

                query.add( Query
                                 .exp( "Employee", "=", new Value( employeeDocument.createDocumentLink() ) ) );

                query.add( Query
                                 .exp( "TravelChecked", "=", new Value( TravelStatus.CHECKING.toString() ) ) );

                QueryExpression QS = Travel.getTravelIntervalQuery( startDate, end );

                // When there is no interval expression, the list covers all of the employee's
                // CHECKING travels regardless of date.
                if ( QS != null ) {
                    query.add( QS );
                }

                CollectionDocument travels = application.performQuery( query );
                application.show( travels );
            }

            if ( action.getCaption().toString().equals( SHOW_TRAVEL_EXPENSES_CHART ) ) {

                if ( employeeDocument != null ) {
                    // The chart takes its inputs from a new AssessmentChart document: the chart
                    // action, the report selection, the range, and the employee link as input
                    // data.
                    Document doc = application.createDocument( "AssessmentChart" );
                    doc.setValue( "ChartAction", "TravelCosts" );
                    doc.setValue( "ReportSelection", reportSelection );
                    doc.setValue( "Start", start );
                    doc.setValue( "End", end );
                    doc.collectionValue( "Inputdata" ).add( new Value( employeeDocument.createDocumentLink() ) );

                    MonthlyTravelCostSheetChart mtcsc = new MonthlyTravelCostSheetChart( application );
                    DocumentBasedChartParameters dbcp = new DocumentBasedChartParameters(doc);
                    // The chart is drawn into the current view.
                    mtcsc.doChart( dbcp, application.getCurrentView() );
                }
            }
        }
        catch( Exception ex ) {
            BsmLogger.logger.error( "Error while performing extra action", ex );
        }
    }


    @Override
    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }


    /**
     * Only on the first action, this resolves the calling user's employee and persists it along
     * with the start and end dates from the transient variables. A missing employee or a value
     * that is not a Date fails with a WorkflowException.
     */
    @Override
    public void initActions( ContextData contextData, int firstAction ) throws WorkflowException {
        if ( firstAction == 1 ) {
            try {
                Employee employee = AbstractProjectileFunction.getEmployee( contextData.getContext()
                      .getCallingUser(), contextData );

                Date startDate = (Date) contextData.getTransientVars().get( "startDate" );
                Date endDate = (Date) contextData.getTransientVars().get( "endDate" );
                // The employee is stored as a Default Employee link built from its id, which
                // rejectionActions later reads back.
                DocumentLink employeeLink = new DocumentLink(  "Default","Employee", new Value( employee.getId() ) );
                contextData.persist( EMPLOYEE_VAR, new Value( employeeLink ) );
                contextData.persist( "startDate", new Value( new DateTime( startDate ), Value.TYPE_DATE ) );
                contextData.persist( "endDate", new Value( new DateTime( endDate ), Value.TYPE_DATE ) );
            }
            catch( Exception ex ) {
                throw new WorkflowException( "Error applying for travel confirmation", ex );
            }
        }

    }


    /**
     * Confirms every travel that getTravels returns for the initiator's employee, saving each one
     * before updating its header status. The first failure stops the loop with a
     * WorkflowException, and travels saved before it stay confirmed.
     */
    @Override
    public void approvalActions( ContextData contextData ) throws WorkflowException {

        Application application = contextData.getApplication();
        DirectoryService directoryService = contextData.getDirectoryService();

        String errorMsg = application.getCaption( "Workflow", "Cannot approve travel document" );

        try {
            Document employeeDocument =
                  directoryService.remapUser( (User) contextData.getInitiator().getRealUser() );
            DateTime start = contextData.unpersist( "startDate" ).dateValue();
            DateTime end = contextData.unpersist( "endDate" ).dateValue();
            start.add( Calendar.SECOND, -1 );  // Mitternacht ist immer eine Sekunde vor bzw. eine Sekunde zurück, also tagesgenau
            // getTravels shifts and normalizes copies, so start and end are not changed any
            // further here.
            CollectionDocument travels = getTravels(employeeDocument.createDocumentLink(), start, end, application);

            for ( int i = 0; i < travels.getDocumentCount( ); i++ ) {
                Document travelDoc = travels.getDocument( i );
                travelDoc.setValue( "TravelChecked", TravelStatus.CHECKED_AND_CONFIRMED.getName() );
                travelDoc.save( true );

                TravelUtils.setHeaderStatus(application,travelDoc,
                                            TravelStatus.CHECKED_AND_CONFIRMED.getName());
            }

            Employee employee = AbstractProjectileFunction.getEmployee( contextData.getContext()
                  .getCallingUser(), contextData );

            if ( employee != null ) {
                new DocumentLink( "Default","Employee", new Value( employee.getId() ) );
            }
        }
        catch( Exception ex ) {
            throw new WorkflowException( errorMsg, ex );
        }
    }


    /**
     * Uses the persisted employee link rather than the initiator, and does nothing when that
     * variable holds no link. Otherwise it marks each matching travel as rejected, saving first
     * and then updating the header status, as approval does.
     */
    @Override
    public void rejectionActions( ContextData contextData ) throws WorkflowException {

        Application application = contextData.getApplication();

        String errorMsg = application.getCaption( "Workflow", "Cannot reject travel document" );

        try {
            Value employeeValue = contextData.unpersist( EMPLOYEE_VAR );
            if ( !employeeValue.isNull() && employeeValue.documentLinkValue() != null ) {

                DocumentLink employeeLink = employeeValue.documentLinkValue();

                // Here the dates are read with dateTimeValue, whereas approvalActions uses
                // dateValue.
                DateTime start = contextData.unpersist( "startDate" ).dateTimeValue();
                DateTime end = contextData.unpersist( "endDate" ).dateTimeValue();

                start.add( Calendar.SECOND, -1 );    // Mitternacht ist immer eine Sekunde vor bzw. eine Sekunde zurück, also tagesgenau

                CollectionDocument travels = getTravels( employeeLink, start, end,
                                                         application );

                for ( int i = 0; i < travels.getDocumentCount(); i++ ) {
                    Document travelDoc = travels.getDocument( i );
                    travelDoc.setValue( "TravelChecked", TravelStatus.CHECKED_BUT_REJECTED.getName() );
                    travelDoc.save( true );
                    TravelUtils.setHeaderStatus(application,travelDoc,
                                                TravelStatus.CHECKED_BUT_REJECTED.getName());
                }
            }
        }
        catch( Exception ex ) {
            throw new WorkflowException( errorMsg, ex );
        }
    }


    /**
     * Cancelling leaves every travel status as it was.
     */
    @Override
    public void cancelActions( ContextData contextData ) throws WorkflowException {
    }


    /**
     * Always false, so the workflow is reported as not started for any argument map.
     */
    @Override
    public boolean hasStarted( Application application, Map<String, Object> argsMap ) {
        return false;
    }


    /**
     * Builds the same employee and CHECKING-status query as the travel list action, but without
     * switching access control off. Both bounds are copied, set with setMidnight(true) and moved
     * back one second, so the caller's DateTime objects stay unchanged.
     */
    private CollectionDocument getTravels( DocumentLink employeeLink, DateTime start, DateTime end,
                                           Application application ) {

        // This empty collection is replaced by the query result below.
        CollectionDocument travels = new CollectionDocument( application );
        Query query = new Query();
        query.setDocumentType( "Travel" );

        query.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );

        query.add( Query.exp( "TravelChecked", "=", new Value( TravelStatus.CHECKING.toString() ) ));

        DateTime newEnd = new DateTime( end );
        newEnd.setMidnight( true );    // Mitternacht ist immer eine Sekunde vor bzw. eine Sekunde zurück, also tagesgenau
        newEnd.add( Calendar.SECOND, -1 );
        DateTime newStart = new DateTime( start );
        newStart.setMidnight( true );    // Mitternacht ist immer eine Sekunde vor bzw. eine Sekunde zurück, also tagesgenau
        newStart.add( Calendar.SECOND, -1 );

        QueryExpression QS = Travel.getTravelIntervalQuery( newStart, newEnd );

        // Without an interval expression, the query is bounded only by employee and status.
        if (QS != null) {
            query.add( QS );
        }

        travels = application.performQuery( query );
        return travels;
    }


    /**
     * The employee variable names the document that the workflow relates to.
     */
    @Override
    protected String getRelatedDocumentFieldName() {
        return EMPLOYEE_VAR;
    }

    @Override
    public void reloadActionsAndFields( Application application, WorkflowUser delegator ) {
        // nothing to do
    }


}
