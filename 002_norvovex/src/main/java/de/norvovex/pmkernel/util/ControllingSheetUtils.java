package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowStarting;

import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The controlling sheet of a sales pipeline entry and its votes: the sheet ("ControllingSheet")
 * holds its vote results ("VoteResult": ControllingSheet, Employee, Type, Turn, FirstVote,
 * SecondVote, Reply ...) in the collections CommercialFPA, TechnicalFPA, OfferValidations and
 * OrderValidations. A status beginning with "Y" runs the workflow of that step (see
 * startWorkflow); each step sends the mails named by a code.
 */
public class ControllingSheetUtils {

    /**
     * The collections deleteControllingSheet empties before it deletes the sheet. A vote
     * collection left out of this list keeps its vote results after the sheet is gone.
     */
    private static final String[] VOTE_FIELDS =
        { "CommercialFPA", "TechnicalFPA", "OfferValidations", "OrderValidations" };

    private ControllingSheetUtils() {
    }

    /**
     * The date the given number of hours after the date.
     */
    public static DateTime addHours( Application application, DateTime date, int hours ) {
        DateTime result = new DateTime( date );
        result.add( Calendar.HOUR_OF_DAY, hours );
        return result;
    }

    /**
     * Sends the mail of the step named by the code about the sheet (see the other form).
     */
    public static void createAndSendMail( Document sheet, String code ) throws Exception {
        createAndSendMail( sheet, code, null );
    }

    /**
     * Sends the mail of the step named by the code about the sheet, with the comment when there is
     * one: subject and text are the caption of the code in "ControllingSheetMail" and the sheet's
     * name; the recipients are the people of the step: for "Commercial" codes the commercial
     * voters, for "Technical" codes the technical ones, for "_MD" codes the management voters, for
     * "R" the unit managers, for "R1" the project responsible, else the sheet's creator, offer
     * project leader and sale responsible. Send errors are logged.
     */
    public static void createAndSendMail( Document sheet, String code, String comment ) throws Exception {
        Application application = sheet.getApplication();
        // A linked set keeps each recipient once, in the order found, even when the same employee
        // votes in several results or fills several fields.
        Set<Value> recipients = new LinkedHashSet<Value>();
        // The order of the tests decides the recipients: a code such as "Commercial_MD" goes to
        // the commercial voters, not to the management voters.
        if ( code.contains( "Commercial" ) ) {
            addVoters( recipients, sheet, "CommercialFPA" );
        }
        else if ( code.contains( "Technical" ) ) {
            addVoters( recipients, sheet, "TechnicalFPA" );
        }
        else if ( code.endsWith( "_MD" ) ) {
            // Management codes reach the voters held in OfferValidations.
            addVoters( recipients, sheet, "OfferValidations" );
        }
        else if ( code.equals( "R" ) ) {
            recipients.addAll( getUnitManagers( sheet ) );
        }
        else if ( code.equals( "R1" ) ) {
            addLink( recipients, sheet, "ProjectResponsibility" );
        }
        else {
            addLink( recipients, sheet, "CreatedBy" );
            addLink( recipients, sheet, "OfferProjectLeader" );
            addLink( recipients, sheet, "SaleResponsibility" );
        }
        // Returns before a mail is created, so a step without anyone to tell leaves no mail
        // behind.
        if ( recipients.isEmpty() ) {
            return;
        }
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        PersistentMail mail = PersistentMail.createNew( application, (byte) 1, "DRAFTS" );
        for ( Value recipient : recipients ) {
            mail.addRecipient( new EntityBasedInternalRecipient( application.getClientId(), directoryService,
                application.getAccessManager(), recipient.documentLinkValue() ) );
        }
        mail.addReference( sheet.createDocumentLink() );
        String subject = application.getCaption( "ControllingSheetMail", code ) + " " + sheet.getDisplayName();
        mail.setSubject( subject );
        // With a null or empty comment the text is the subject alone; otherwise the subject, a
        // line break, then the comment.
        mail.setText( comment == null || comment.length() == 0 ? subject : subject + "\n" + comment );
        MemoryLog log = new MemoryLog( application );
        BsmMailer mailer = application.getComponentOfType( BsmMailer.class );
        mailer.send( mail, log );
        // Send errors are collected in the memory log and written to the application log, not
        // thrown, so the caller goes on as if the mail went out.
        if ( log.hasErrors() ) {
            application.log( log.toString( application ) );
        }
    }

    private static void addLink( Set<Value> recipients, Document document, String field ) {
        // A document without the field, or with the field empty, adds no recipient.
        if ( document.hasValue( field ) && !document.getValue( field ).isNull() ) {
            recipients.add( document.getValue( field ) );
        }
    }

    private static void addVoters( Set<Value> recipients, Document sheet, String field ) {
        for ( Document voteResult : getVoteResults( sheet, field ) ) {
            addLink( recipients, voteResult, "Employee" );
        }
    }

    /**
     * The managers of the sheet's unit (UnitManagers of Unit), in their order.
     */
    private static List<Value> getUnitManagers( Document sheet ) {
        List<Value> managers = new ArrayList<Value>();
        try {
            // A sheet without a Unit field has no managers, so the list stays empty.
            Document unit = sheet.hasValue( "Unit" ) ? sheet.followLink( "Unit", false ) : null;
            if ( unit != null ) {
                for ( Value manager : unit.collectionValue( "UnitManagers" ) ) {
                    // A manager listed twice counts once. This matters because
                    // createNextVoteResult picks the next validator by position in this list.
                    if ( !managers.contains( manager ) ) {
                        managers.add( manager );
                    }
                }
            }
        }
        catch ( AccessException ex ) {
            // no unit to read
        }
        catch ( DataNotFoundException ex ) {
            sheet.getApplication().log( ex );
        }
        return managers;
    }

    /**
     * The vote results the sheet holds in the collection field, in their order; missing ones are
     * logged and skipped.
     */
    public static List<Document> getVoteResults( Document sheet, String field ) {
        List<Document> results = new ArrayList<Document>();
        // A null or absent field gives an empty list, never null.
        if ( field == null || !sheet.hasValue( field ) ) {
            return results;
        }
        Application application = sheet.getApplication();
        for ( Value link : sheet.collectionValue( field ) ) {
            if ( link.isNull() ) {
                continue;
            }
            try {
                DocumentLink documentLink = link.documentLinkValue();
                // Access control is switched off on each link so that every voter's result loads.
                // A result that still raises AccessException is skipped without a log entry.
                documentLink.setAccessControl( false );
                results.add( application.getDocument( documentLink ) );
            }
            catch ( AccessException ex ) {
                // not readable
            }
            catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return results;
    }

    /**
     * The last vote result of the collection field, or null when there is none.
     */
    public static Document getLastVoteResult( Document sheet, String field ) {
        List<Document> results = getVoteResults( sheet, field );
        // Last means last in the collection's order, not the latest by date or Turn.
        return results.isEmpty() ? null : results.get( results.size() - 1 );
    }

    /**
     * The vote result of the collection field whose employee is the user (the employee's first key
     * is the user name), or null; null also without a field.
     */
    public static Document getVoteResult( Document sheet, User user, String field ) {
        if ( user == null ) {
            return null;
        }
        Application application = sheet.getApplication();
        for ( Document voteResult : getVoteResults( sheet, field ) ) {
            // Results without an employee can never match a user and are passed over.
            if ( voteResult.getValue( "Employee" ).isNull() ) {
                continue;
            }
            try {
                // A failed lookup of the employee's key is logged, and the search goes on with the
                // next result.
                if ( user.getName().equals( Links.getFirstKey( application, voteResult.documentLinkValue( "Employee" ) ) ) ) {
                    return voteResult;
                }
            }
            catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return null;
    }

    /**
     * The employees whose vote result in the collection field agrees (Reply "1").
     */
    public static ValueList getAgreed( Document sheet, String field ) {
        ValueList agreed = new ValueList();
        for ( Document voteResult : getVoteResults( sheet, field ) ) {
            // Only Reply "1" counts. The Employee value is added as it stands, even when it is
            // empty.
            if ( "1".equals( voteResult.stringValue( "Reply" ) ) ) {
                agreed.add( voteResult.getValue( "Employee" ) );
            }
        }
        return agreed;
    }

    /**
     * The commercial candidates (CommercialFPA) whose latest vote agrees.
     */
    public static ValueList getAgreedCommercial( Document sheet ) {
        return getAgreedCandidates( sheet, "CommercialFPA" );
    }

    /**
     * The technical candidates (TechnicalFPA) whose latest vote agrees.
     */
    public static ValueList getAgreedTechnical( Document sheet ) {
        return getAgreedCandidates( sheet, "TechnicalFPA" );
    }

    private static ValueList getAgreedCandidates( Document sheet, String field ) {
        ValueList agreed = new ValueList();
        for ( Document voteResult : getVoteResults( sheet, field ) ) {
            // Turn 2 and above reads SecondVote; Turn 0 and 1 read FirstVote. For example, a
            // result at Turn 3 with SecondVote "1" counts as agreed.
            String vote = voteResult.intValue( "Turn" ) >= 2 ? voteResult.stringValue( "SecondVote" )
                : voteResult.stringValue( "FirstVote" );
            if ( "1".equals( vote ) ) {
                agreed.add( voteResult.getValue( "Employee" ) );
            }
        }
        return agreed;
    }

    /**
     * The turn the candidate votes of the collection field (both CommercialFPA and TechnicalFPA
     * for null) have all reached: the least Turn of their vote results, 0 without any.
     */
    public static int getTurn( Document sheet, String field ) {
        List<Document> results = new ArrayList<Document>();
        if ( field == null ) {
            results.addAll( getVoteResults( sheet, "CommercialFPA" ) );
            results.addAll( getVoteResults( sheet, "TechnicalFPA" ) );
        }
        else {
            results.addAll( getVoteResults( sheet, field ) );
        }
        // -1 means no result has been seen yet, so that a real Turn of 0 can still become the
        // minimum.
        int turn = -1;
        for ( Document voteResult : results ) {
            int resultTurn = voteResult.intValue( "Turn" );
            // For example, results with Turns 2, 1 and 2 give 1.
            if ( turn < 0 || resultTurn < turn ) {
                turn = resultTurn;
            }
        }
        return turn < 0 ? 0 : turn;
    }

    /**
     * A new, unsaved vote result of the sheet for the employee (may be null) as commercial
     * candidate.
     */
    public static Document createVoteResultCommercial( Document sheet, Value employee ) {
        // Candidate votes start at Turn 0; validator results count from 1 (see
        // createNextVoteResult).
        return createVoteResult( sheet, employee, "CommercialFPA", 0 );
    }

    /**
     * A new, unsaved vote result of the sheet for the employee (may be null) as technical
     * candidate.
     */
    public static Document createVoteResultTechnical( Document sheet, Value employee ) {
        return createVoteResult( sheet, employee, "TechnicalFPA", 0 );
    }

    private static Document createVoteResult( Document sheet, Value employee, String type, int turn ) {
        Document voteResult = sheet.getApplication().create( "VoteResult" );
        voteResult.setValue( "ControllingSheet", sheet.createDocumentLink() );
        if ( employee != null ) {
            voteResult.setValue( "Employee", employee );
        }
        voteResult.setValue( "Type", type );
        voteResult.setValue( "Turn", turn );
        return voteResult;
    }

    /**
     * The saved vote result for the next validator of the offer (see createNextVoteResult).
     */
    public static Document createNextVoteResultOffer( Document sheet ) throws DatastoreException, ApplicationException {
        return createNextVoteResult( sheet, "OfferValidations" );
    }

    /**
     * The saved vote result for the next validator of the order (see createNextVoteResult).
     */
    public static Document createNextVoteResultOrder( Document sheet ) throws DatastoreException, ApplicationException {
        return createNextVoteResult( sheet, "OrderValidations" );
    }

    /**
     * The validators are the managers of the sheet's unit, one after the other: the next one gets
     * a saved vote result (Turn counting from 1). Null when the last validator disagreed, has not
     * replied yet, or no validator is left.
     */
    private static Document createNextVoteResult( Document sheet, String field ) throws DatastoreException, ApplicationException {
        List<Document> results = getVoteResults( sheet, field );
        if ( !results.isEmpty() ) {
            // A validator is only added after the one before has replied "1". A missing or other
            // reply stops the chain.
            String reply = results.get( results.size() - 1 ).stringValue( "Reply" );
            if ( !"1".equals( reply ) ) {
                return null;
            }
        }
        List<Value> validators = getUnitManagers( sheet );
        // The number of results is the number of validators already asked. For example, with 2
        // results and 3 managers, the third manager (index 2) gets Turn 3. When the managers
        // shrink to no more than the results, nothing is created.
        if ( results.size() >= validators.size() ) {
            return null;
        }
        Document voteResult = createVoteResult( sheet, validators.get( results.size() ), field, results.size() + 1 );
        // Unlike the candidate vote results, this one is saved before it is returned.
        voteResult.save( true, false );
        return voteResult;
    }

    /**
     * Starts the workflow of the sheet's status: Y10 and Y11 the commercial and technical votes
     * (SalesPipelineConfirmation), Y12 the management decision, Y2 the offer validation, Y3 the
     * order validation, Y40 the handover confirmation and Y41 the handover decision. The sheet is
     * the workflow's "document"; an unknown status or a workflow not configured starts nothing.
     */
    public static void startWorkflow( Document sheet ) {
        String status = sheet.stringValue( "Status" );
        ProjectileWorkflow.Type type = null;
        // Both candidate statuses start the same workflow type.
        if ( "Y10".equals( status ) || "Y11".equals( status ) ) {
            type = ProjectileWorkflow.Type.SalesPipelineConfirmation;
        }
        else if ( "Y12".equals( status ) ) {
            type = ProjectileWorkflow.Type.SalesPipelineConfirmationManagementDecision;
        }
        else if ( "Y2".equals( status ) ) {
            type = ProjectileWorkflow.Type.OfferValidation;
        }
        else if ( "Y3".equals( status ) ) {
            type = ProjectileWorkflow.Type.OrderValidation;
        }
        else if ( "Y40".equals( status ) ) {
            type = ProjectileWorkflow.Type.ProjectHandoverConfirmation;
        }
        else if ( "Y41".equals( status ) ) {
            type = ProjectileWorkflow.Type.ProjectHandoverDecision;
        }
        if ( type == null ) {
            return;
        }
        Application application = sheet.getApplication();
        WorkflowConfigRealm realm = application.getComponentOfType( WorkflowConfigRealm.class );
        WorkflowStarting starting = application.getComponentOfType( WorkflowStarting.class );
        // The configuration is looked up by the workflow type's name. A missing realm,
        // configuration or starting component starts nothing and raises no error.
        WorkflowConfig config = realm == null ? null
            : (WorkflowConfig) realm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, type.name() );
        if ( config == null || starting == null ) {
            return;
        }
        Map<String, Object> args = new HashMap<String, Object>();
        // deleteWorkflow finds the sheet's workflows through this "document" variable, so the key
        // must stay the same in both places.
        args.put( "document", sheet.createDocumentLink() );
        starting.startWorkflow( application, config, args, AfterWorkflowStart.NO_ACTION );
    }

    /**
     * Ends and removes the running workflows whose document is the sheet, with no further actions.
     */
    public static void deleteWorkflow( Document sheet ) {
        Application application = sheet.getApplication();
        DocumentLink link = sheet.createDocumentLink();
        WorkflowContainer container = WorkflowContainer.getInstance();
        // Every open ballot of the client is examined, and the match is made through its
        // "document" variable.
        for ( Ballot ballot : container.getOpenBallots( application.getClientId(), null ) ) {
            Object document = new ContextData( application, ballot ).getTransientVars().get( "document" );
            if ( link.equals( document ) ) {
                // Each workflow is closed as "cancelled" before it is removed.
                container.close( ballot.getWorkflowId(), "cancelled" );
                container.removeWorkflow( ballot.getWorkflowId() );
            }
        }
    }

    /**
     * Deletes the sheet with its workflow and vote results; the sales pipeline no longer links it.
     */
    public static void deleteControllingSheet( Document sheet ) throws Exception {
        deleteWorkflow( sheet );
        // Vote results are found through the sheet's collections, so they have to be deleted
        // before the sheet.
        for ( String field : VOTE_FIELDS ) {
            for ( Document voteResult : getVoteResults( sheet, field ) ) {
                voteResult.delete( "Shredder" );
            }
        }
        Document salesPipeline = sheet.hasValue( "SalesPipeline" ) ? sheet.followLink( "SalesPipeline", false ) : null;
        // The pipeline's link is cleared only while it still points to this sheet; a pipeline that
        // links another sheet is left as it is.
        if ( salesPipeline != null && salesPipeline.hasValue( "ControllingSheet" )
             && sheet.createDocumentLink().equals( salesPipeline.documentLinkValue( "ControllingSheet" ) ) ) {
            salesPipeline.setValue( "ControllingSheet", (String) null );
            salesPipeline.save( true, false );
        }
        sheet.delete( "Shredder" );
    }

    /**
     * Starts the handover of the project of the sheet: the sheet links the project, the offer
     * project leader is asked (status Y40, OfferProjectLeaderState Waiting) and, unless saving the
     * sheet has already done so, the handover workflow starts and the status becomes WF40.
     */
    public static void startProjectHandover( Document project, Document sheet ) throws Exception {
        sheet.setValue( "Project", new Value( project ) );
        sheet.setValue( "OfferProjectLeaderState", "Waiting" );
        sheet.setValue( "Status", "Y40" );
        sheet.save( true, false );
        // Saving may move the status away from Y40. In that case the workflow is not started again
        // here, and the status is not overwritten with WF40.
        if ( "Y40".equals( sheet.stringValue( "Status" ) ) ) {
            startWorkflow( sheet );
            sheet.setValue( "Status", "WF40" );
            sheet.save( true, false );
        }
    }

    /**
     * A new, unsaved project from the sales pipeline entry: its caption, customer, unit, managers,
     * offer data and the link back to the entry.
     */
    public static Document createProjectFromSalesPipeline( Document salesPipeline ) {
        Application application = salesPipeline.getApplication();
        Document project = application.create( "Project" );
        copy( salesPipeline, "Caption", project, "Caption" );
        copy( salesPipeline, "Customer", project, "Customer" );
        copy( salesPipeline, "Unit", project, "Unit" );
        copy( salesPipeline, "ProjectManagers", project, "ProjectManagers" );
        // The source and target field names differ from here on: CommercialFocalPoint becomes
        // SaleResponsibility, OfferDueDate becomes OfferIntervalBegin and SalesProbability becomes
        // Probability.
        copy( salesPipeline, "CommercialFocalPoint", project, "SaleResponsibility" );
        copy( salesPipeline, "OfferDueDate", project, "OfferIntervalBegin" );
        copy( salesPipeline, "SalesProbability", project, "Probability" );
        project.setValue( "SalesPipeline", salesPipeline.createDocumentLink() );
        return project;
    }

    private static void copy( Document from, String fromField, Document to, String toField ) {
        // A field the entry lacks stays unset on the project; it is not cleared.
        if ( from.hasValue( fromField ) ) {
            to.setValue( toField, from.getValue( fromField ) );
        }
    }
}
