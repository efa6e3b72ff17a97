/*
 * Lists the current user's open ballots on the mobile GUI, grouped into the user's own ballots and
 * one group per delegator whose delegation is active today. init must run before fetchContext,
 * since it resolves the ballot manager and workflow container used throughout. getBallotGroups
 * gathers ballot ids per group, and getBallotsData loads each ballot and turns it into a row keyed
 * by column name. getColumnConfig supplies captions for three of those keys. The static getCount
 * counts the same ballot ids without loading them.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkflowsView extends MView implements WorkflowStandards {

    /**
     * Set in init, not in the constructor, so both are null until init has run.
     */
    private BallotManager           manager;
    private WorkflowContainer       workflowContainer;


    public WorkflowsView( MServletApplication application ) {

        super( application );

    }


    @Override
    protected void init() {

        setTemplate( "workflows" );
        setCaption( application.name( "Ballots" ) );
        setName( "workflows" );

        manager = application.getComponentOfType( BallotManager.class );
        workflowContainer = application.getComponentOfType( WorkflowContainer.class );

    }


    @Override
    protected boolean fetchContext() {

        Map<String, Map<String, Map<String, String>>> groups = getBallotGroups();

        contextMap.put( "columns", getColumnConfig() );
        contextMap.put( "groups", groups );

        // Returns true only when at least one group, own or delegated, has open ballots; the
        // groups map goes into the context either way.
        return groups.size() > 0;

    }


    /**
     * Adds the user's own open ballots to the open ballots of each delegator as of today's local
     * date. For example, 2 own ballots plus delegators holding 1 and 3 give 6. Ballots that would
     * fail to load are still counted.
     */
    public static int getCount( Application application ) {

        BallotManager manager = application.getComponentOfType( BallotManager.class );
        DelegationManager delegationManager =
                application.getComponentOfType( DelegationManager.class );
        Collection delegators = delegationManager.getDelegators( application.getUser(),
                new PureDate( application.getLocalTime().today() ) );

        // Add up all ballots in all groups
        int count = manager.getOpenBallots().size();
        User delegator;

        for( Object delegator1 : delegators ) {

            delegator = (User) delegator1;
            count += manager.getOpenBallots(delegator).size();

        }

        return count;

    }


    /**
     * A LinkedHashMap keeps the columns in insertion order. Each key matches a key filled per
     * ballot in getBallotsData, and only the date column carries a CSS class.
     */
    private Map<String, Map<String, String>> getColumnConfig() {

        Map<String, Map<String, String>> columnConfig = new LinkedHashMap<String, Map<String, String>>();
        Map<String, String> column;

        column = new HashMap<String, String>();
        column.put( "caption", application.name( "InitiationDate" ) );
        column.put( "cssClass", "date" );
        columnConfig.put( "InitiationDate", column );

        column = new HashMap<String, String>();
        column.put( "caption", application.name( "Initiator" ) );
        columnConfig.put( "Initiator", column );

        column = new HashMap<String, String>();
        column.put( "caption", application.name( "WorkflowDescription" ) );
        columnConfig.put( "WorkflowDescription", column );

        return columnConfig;

    }


    /**
     * The user's own ballots go first, under the empty-string key, and only when there are any.
     * Delegated groups follow in the order getDelegators returns them, keyed by a localized
     * caption that holds the delegator's DisplayName from the directory service. A delegator with
     * no open ballots gets no group.
     */
    private Map<String, Map<String, Map<String, String>>> getBallotGroups() {

        Map<String, Map<String, Map<String, String>>> groups = new LinkedHashMap<String, Map<String, Map<String, String>>>();

        DirectoryService directoryService =
                application.getComponentOfType( DirectoryService.class );
        List<String> own = manager.getOpenBallots();

        if( own.size() > 0 ) {
            groups.put( "", getBallotsData( manager.getOpenBallots(), directoryService ) );
        }

        // get ballots from delegations
        DelegationManager delegationManager =
                application.getComponentOfType( DelegationManager.class );
        Collection delegators = delegationManager.getDelegators( application.getUser(),
                new PureDate( application.getLocalTime().today() ) );
        List<String> delegatedBallots;

        User delegator;
        String delegatorName;
        LocalizedString caption;

        for( Object delegator1 : delegators ) {

            delegator = (User) delegator1;
            delegatedBallots = manager.getOpenBallots( delegator );
            if( delegatedBallots.size() > 0 ) {

                delegatorName = directoryService.getProperty(
                        delegator.getClientId(), delegator, "DisplayName" );
                caption = new LocalizedString( "Delegation", "Ballots on behalf of $0", delegatorName );
                groups.put( caption.toStringThis( application ), getBallotsData( delegatedBallots, directoryService ) );

            }

        }

        return groups;

    }


    /**
     * Ballots that fail to load are skipped, so a group can hold fewer rows than ids, or none at
     * all. Rows are keyed by ballot id in the order of the given list. Besides the column values,
     * each row holds the description, mode, round and initial comment.
     */
    private Map<String, Map<String, String>> getBallotsData(
            List<String> ballots, DirectoryService directoryService ) {

        Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();

        Ballot ballot;
        Map<String, String> data;

        for( Object ballot1 : ballots ) {
            String id = ( String ) ballot1;

            ballot = getBallot( id );

            if( ballot != null ) {

                data = new HashMap<String, String>();

                BallotStatus ballotStatus = new BallotStatus( application, directoryService, ballot, workflowContainer );

                data.put( "InitiationDate", new DateTime( ballot.getInitiationDate() ).getDateString() );
                data.put( "Initiator", ballot.getInitiator().getName() );
                data.put( "WorkflowDescription", ballotStatus.getWorkflowDescription() );
                data.put( "BallotDescription", ballot.getDescription() );
                data.put( "BallotMode", ballotStatus.getMode() );
                data.put( "BallotRound", ballotStatus.getLevel() );
                data.put( "InitComment", getInitComment( ballot ) );

                map.put( ballot.getId(), data );

            }

        }

        return map;

    }


    /**
     * A load failure is shown through addProblem and logged, and the method then returns null.
     * When checkIsStillValid reports the workflow as no longer valid, only an info entry is
     * logged; the ballot is still returned and listed.
     */
    private Ballot getBallot( String id ) {

        Ballot ballot = null;
        try {

            ballot = manager.getBallot(id);

        } catch( WorkflowException ex ) {

            String msg = new LocalizedString( "*", "Cannot load ballot, id: {0}", id ).toString( application );
            addProblem( 0, msg );
            application.logError( msg + "\n" + ex );

        }

        // check validity of workflow related to ballot
        if( ballot != null && !OsWorkflowUtils.checkIsStillValid( application, ballot ) ) {
            application.logInfo( "Cleaned up workflow for ballot: " +
                    ballot.getId() + " " + ballot.getDescription() );
        }

        return ballot;

    }


    /**
     * Reads init_comment from the workflow's property set; any exception yields an empty string.
     */
    private String getInitComment( Ballot ballot ) {

        String initComment = "";
        try {

            Object test = OsWorkflowUtils.mapStringToObject(
                    workflowContainer.getPropertySet( ballot.getWorkflowId() ).getString( "init_comment" ) );
            initComment += test;

        } catch (Exception ignored) {  }

        return initComment;

    }


    @Override
    protected boolean beforeClose() {
        return true;
    }


    @Override
    protected boolean beforeSave() {
        return false;
    }


    @Override
    protected void storeValues() {
    }
}
