/*
 * Shows a single ballot on the mobile GUI and lets the user cast an agree or disagree vote on it.
 * The constructor resolves the ballot, its workflow class and that class's field definitions once.
 * fetchContext then either commits a vote or fills the template context with read-only field rows,
 * the current comment and the stored comment history. Rows come first from the workflow's property
 * set, then from the document related to the workflow and from documents reached through its
 * links. getFieldData gives each row the same map shape. A vote may be cast on behalf of a
 * delegator who has this ballot open.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.access.BallotActionKey;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.base.AbstractWorkflowClass;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.module.propertyset.PropertySet;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;
import de.norvovex.gui.mobile.MobileGuiUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WorkflowView
        extends MView
        implements WorkflowStandards {


    /**
     * Ballot being shown, loaded by id in the constructor; its workflow id keys every later lookup
     * in the container and the property set.
     */
    private Ballot ballot = null;
    private WorkflowContainer workflowContainer = null;
    private WorkflowClass workflowClass = null;
    /**
     * Field definitions of the workflow class; when null, getBallotItems lists only the
     * related-document rows.
     */
    private WorkflowProperties workflowProperties = null;


    /**
     * The ballot lookup sits outside the try, so its WorkflowException reaches the caller
     * unwrapped. Any failure resolving the container, class or properties is wrapped with a fixed
     * message.
     */
    public WorkflowView( MServletApplication application, String id ) throws WorkflowException {

        super( application );

        BallotManager manager = application.getComponentOfType( BallotManager.class );
        ballot = manager.getBallot( id );

        try {

            workflowContainer = application.getComponentOfType( WorkflowContainer.class );
            workflowClass = workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );
            workflowProperties = workflowClass.getWorkflowProperties();

        } catch( Exception e ) {

            throw new WorkflowException( "Could not retrieve workflow class.", e );

        }

    }


    @Override
    protected void init() {

        setTemplate( "workflow" );
        setCaption( application.name( "Ballot" ) );
        setName( "workflow" );

    }


    @Override
    protected boolean fetchContext() {

        if( has( "additional" ) ) {

            // TODO: implement Additional Actions

        }

        // A request carrying agree or disagree commits the vote first. A committed vote ends this
        // call with false and puts nothing into contextMap. A failed vote, or a workflow that no
        // longer exists, falls through and the ballot is shown again.
        if( has( "agree" ) || has( "disagree" ) ) {

            if( vote() ) {

                return false;

            }

        }

        contextMap.put( "items", getBallotItems() );
        // The localized No comment text is passed as the fallback for the comment value.
        contextMap.put( "comment", get("comment",true,new LocalizedString( "Workflow", "No comment" ).toString( application )) );
        contextMap.put( "comments", getComments() );

        return true;

    }


    /**
     * Reads the comments property of the workflow's property set, converts it with
     * mapStringToObject and appends it to an empty string; any exception leaves the result empty.
     * The text is encoded before newlines become HTML breaks, so the inserted tags are not
     * themselves encoded.
     */
    private String getComments() {

        String comments = "";
        try {

            Object test = OsWorkflowUtils.mapStringToObject(
                    workflowContainer.getPropertySet( ballot.getWorkflowId() ).getString( "comments" ) );
            comments += test;

        } catch (Exception ignored) {  }
        return MobileGuiUtils.encode( comments ).replaceAll( "\n", "<br />" );  // convert line breaks to <br>

    }


    /**
     * Looks for the first delegator of the current user, as of today's local date, whose open
     * ballots include this ballot's id. That user is passed to the manager so the vote is cast on
     * their behalf; with no match the delegator stays null. Returns true only when the manager
     * accepted the vote.
     */
    private boolean vote() {

        BallotManager manager = application.getComponentOfType( BallotManager.class );
        DelegationManager delegationManager =
                application.getComponentOfType( DelegationManager.class );
        WorkflowUser delegator = null;
        User current;
        for (Object aDelegation_list : delegationManager.getDelegators( application.getUser(),
                new PureDate( application.getLocalTime().today() ) ) ) {

            current = (User) aDelegation_list;
            if( manager.getOpenBallots( current ).contains( ballot.getId() ) ) {

                delegator = new BsmWorkflowUser(current );
                break;

            }

        }

        try {

            // A workflow that no longer exists gets no vote and no problem message; the method
            // just reports false.
            if( !workflowContainer.checkWorkflowStillExisting(ballot.getWorkflowId()) ) {

                return false;

            }

            // The vote's outcome is has("agree"), so a disagree request votes false. The workflow
            // properties are fetched again from the container rather than taken from the field.
            manager.vote( get("comment"), has("agree"),
                    ballot.getId(), application.getComponentOfType( ActionContext.class ),
                    workflowContainer.getWorkflowClassById(ballot.getWorkflowId()).getWorkflowProperties(), null, delegator );
            return true;

        } catch( Exception e ) {

            // A failure is shown to the user through addProblem and logged with the exception
            // appended.
            String msg = new LocalizedString( "*", "Could not commit vote: {0}", e.getMessage() ).toString( application );
            addProblem(0, msg );
            application.logError( msg + "\n" + e );
            return false;

        }

    }


    /**
     * Builds one submit-button map for each action of the workflow class that the ACL enables for
     * its BallotActionKey. The counter advances only for enabled actions. With actions A, B and C
     * where B is disabled, A is named additional_0 and C additional_1.
     */
    private List<Map<String, Object>> getAdditionalActions() {

        List<Map<String, Object>> actions = new Vector<Map<String, Object>>();

        int i = 0;

        for( Object o: workflowClass.getActions() ) {

            Action action = (Action) o;

            if( application.getAcl().enabledOrNull( new BallotActionKey( action ), true ) ) {

                Map<String, Object> data = new HashMap<String, Object>();
                data.put( "type", "submit" );
                data.put( "name", "additional_" + i );
                data.put( "caption", action.getCaption().toString( application ) );
                actions.add( data );

                i++;

            }

        }

        return actions;

    }


    /**
     * Builds one read-only row per workflow field, in the order of workflowProperties, then
     * appends the related-document rows. Each row starts from an empty Value of the field's type,
     * so a property that is missing or maps to null is still listed with an empty value. An
     * exception anywhere in the loop stops it and is only logged, keeping the rows built so far.
     */
    private List<Map<String,Object>> getBallotItems() {

        List<Map<String, Object>> items = new Vector<Map<String, Object>>();

        if( workflowProperties != null ) {

            try {

                // Get ballot data

                PropertySet propertySet =
                        workflowContainer.getPropertySet( ballot.getWorkflowId() );

                Collection availableValues = propertySet.getKeys();


                Object object;
                byte type;
                DocumentField field;
                WorkflowField workflowField;

                for( int i = 0; i < workflowProperties.size(); i++ ) {

                    workflowField = workflowProperties.get( i );


                    field = workflowField.getDocumentField();
                    type = field.getType();

                    Value value = new Value( type );
                    if( availableValues.contains( workflowField.getPropertyName() ) ) {

                        // The stored string is turned back into an object and converted according
                        // to its runtime class. For example, a Double 2.5 becomes a Value holding
                        // 2.5 with the field's type. Any class not listed is converted through its
                        // string form.
                        object = OsWorkflowUtils.mapStringToObject(
                                propertySet.getString( workflowField.getPropertyName() ) );

                        if( object != null ) {

                            if( object instanceof String ) {

                                value = new Value( (String)object, type );

                            } else if( object instanceof Value ) {

                                value = (Value)object;

                            } else if( object instanceof DocumentLink ) {

                                value = new Value( (DocumentLink)object );

                            } else if( object instanceof Date ) {

                                value = new Value( new DateTime( (Date)object ), type );

                            } else if( object instanceof DateTime ) {

                                value = new Value( (DateTime)object, type );

                            } else if( object instanceof Double ) {

                                value = new Value( ((Double)object).doubleValue(), type );

                            } else {

                                value = new Value( object + "", type );

                            }

                        }

                    }


                    items.add( getFieldData( workflowField.getDocumentField(), value ) );

                }

            } catch( Exception ex ) {

                application.logError( "Cannot load workflow data\n" + ex );

            }

        }

        // getAdditionalItems returns null when the related document cannot be loaded, leaving only
        // the workflow rows.
        List<Map<String, Object>> additional = getAdditionalItems();


        // Get and display content-related data
        if( additional != null ) {
            items.addAll( additional );
        }

        return items;

    }


    /**
     * Collects rows from the document related to the ballot's workflow. Returns null if the cast
     * to AbstractWorkflowClass or the document load fails, and an empty list when there is no
     * related document. Direct additional fields are added in the order of getAdditionalFields,
     * and only when the related document has them.
     */
    private List<Map<String, Object>> getAdditionalItems() {

        List<Map<String, Object>> items = new Vector<Map<String, Object>>();

        ContextData contextData = null;
        Document relatedDocument = null;
        AbstractWorkflowClass abstractWorkflowClass = null;
        WorkflowConfig config = null;

        try {

            abstractWorkflowClass = (AbstractWorkflowClass)workflowClass;
            contextData = new ContextData( application, ballot );
            relatedDocument = abstractWorkflowClass.loadRelatedDocument(contextData);
            config = contextData.getWorkflowConfig();

        } catch( Exception e ) {

            application.logWarn( "Could not load related document for workflow. Continue without additional fields.\n" + e );
            return null;

        }

        if( relatedDocument != null) {

            // Get and display additional data
            Collection<Value> additionalFields = abstractWorkflowClass.getAdditionalFields();
            if( additionalFields != null) {

                String fieldName;
                for (Object additionalField1 : additionalFields) {
                    Value additionalField = (Value) additionalField1;
                    fieldName = additionalField.stringValue();
                    if (relatedDocument.has(fieldName)) {

                        items.add( getFieldData( relatedDocument.getField( fieldName),
                                relatedDocument.get(fieldName) ) );

                    }
                }

            }

            // Get and display related data
            Collection<Value> linkedAdditionalFields =
                    abstractWorkflowClass.getLinkedAdditionalFields();

            if( linkedAdditionalFields != null) {

                String expression, linkedPath, fieldName;
                for (Object linkedAdditionalField1 : linkedAdditionalFields) {
                    Value linkedAdditionalField = (Value) linkedAdditionalField1;
                    expression = linkedAdditionalField.stringValue();
                    // The expression is split around its last dot. The part before it is followed
                    // as a link path from the related document, and the part after it names the
                    // field. So path.to.Field reads Field from the document reached through
                    // path.to.
                    linkedPath = StringUtils.beforeLast(expression, '.');
                    fieldName = StringUtils.afterLast(expression, '.');

                    if (linkedPath != null && fieldName != null) {

                        List<Document> linkedDocuments = relatedDocument.followAllLinks(linkedPath);
                        if (J.notEmpty(linkedDocuments)) {

                            // Only the last document that followAllLinks returns is read; an empty
                            // result adds nothing.
                            Document finalDocument = linkedDocuments.get(linkedDocuments.size() - 1);
                            if (finalDocument.has(fieldName)) {

                                items.add(getFieldData(finalDocument.getField(fieldName),
                                        finalDocument.get(fieldName)));

                            }

                        }

                    } else {

                        // An expression that cannot be split is reported to the user and logged
                        // along with the workflow configuration. The loop then goes on with the
                        // next expression.
                        String msg = new LocalizedString( "*", "Invalid linked expression '{0}' in workflow" +
                                " configuration '{1}'.", expression, config ).toString( application );
                        addProblem( 0, msg );
                        application.logError( msg );

                    }

                }

            }

        }

        return items;

    }


    /**
     * Turns a field definition and a value into the map the template renders. Every row is marked
     * disabled, typed by the type's name, and shows the field's formatted, localized value and its
     * caption. A link entry is added only for the single type code checked below, built from the
     * value's string form.
     */
    private Map<String, Object> getFieldData( DocumentField field, Value value ){

        Map<String, Object> data = new HashMap<String, Object>();
        byte type = field.getType();

        data.put( "disabled", "1" );
        data.put( "name", field.getName() );
        data.put( "type", Value.typeName( type ) );
        data.put( "value", field.formatAndLocalize( application, value ) );
        data.put( "caption", field.getCaption().toStringThis( application ) );

        // document fields link to the referenced document
        if( type == 8 ) {

            data.put( "link", "document-" + value.stringValue() );

        }

        return data;

    }


    @Override
    protected boolean beforeClose() {
        return true;
    }


    @Override
    protected boolean beforeSave() {
        // Nothing is written back: storeValues is empty.
        return false;
    }


    @Override
    protected void storeValues() {
    }

}
