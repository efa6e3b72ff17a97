package de.norvovex.modules.recalculateProjectsDialog;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialog for recalculating a group of Projects according to some criteria.
 */
public class RecalculateProjectsDialog extends View {


    /**
     * If true, only the relevant fields for recalculating only active projects
     * will be shown.
     * 
     * Initialized from the "Projectile" customization.
     */
    boolean useOnlyActive = false;


    public RecalculateProjectsDialog( Application application ) {

        super( application );

        // Assumes a Projectile component is registered; if none is found, the next line throws a
        // NullPointerException.
        Projectile projectile =
                application
                        .getComponentOfType( Projectile.class );
        Document customize = projectile.getCustomization( "Projectile" );
        // Without this key, the dialog keeps the default and shows all search fields.
        if ( customize.hasValue( "RecalculateProjectsDialogOnlyActive" ) ) {
            useOnlyActive =
                    customize.booleanValue( "RecalculateProjectsDialogOnlyActive" );
        }

        // Set caption and icon
        setCaption( new LocalizedString( "RecalculateProjectsDialog",
                "RecalculateProjectsDialog" ) );
        setIcon( "project" );
        setComponentSpacing( 2 );
        // Must run after useOnlyActive is read, because both the layout choice and field
        // visibility depend on it.
        this.setup();
    }


    private void setup() {

        // Initialize a new dialog

        // Get the document and clear it
        Document data = this.getDocument();
        // Clearing first means the addValue calls below cannot collide with existing fields, so
        // DuplicateValueException is not expected.
        data.clear();
        // Set the layout from file "RecalculateProjectsDialog.rav"
        try {

            // Set the layout from file "RecalculateProjectsDialog.rav",
            Set<String> ravDefinitions = new HashSet<String>();
            // The "ShowAll" definition lets the layout include the period, date and category
            // fields; it is left out in active-only mode.
            if ( !useOnlyActive ) ravDefinitions.add( "ShowAll" );

            RapidView rav =
                    new RapidView( application, this,
                            "RecalculateProjectsDialog.rav", ravDefinitions );
            rav.install( this );
        } catch ( IOException ex ) {
            // Occurs if the rav file cannot be read.
            application.log( ex );
            // Rethrown unchecked because the dialog has no usable layout without this file, so
            // construction fails.
            throw new RuntimeException(
                    "Cannot load rav file: RecalculateProjectsDialog.rav. Reason: "
                            + ex.getMessage() );
        }
        // Setup the fields for the given lists.
        try {
            data.addValue( "ChartPeriod", new Value( Value.TYPE_STRING ),
                    false );
            data.setProperty( "ChartPeriod", "Collection", new Value(
                    "ChartPeriods" ) );
            // Picking a period fires the OnConfirmChartPeriod action, which fills Start and End
            // from the chosen period.
            data.setProperty( "ChartPeriod", "OnConfirm", new Value(
                    "actionEvent:OnConfirmChartPeriod" ) );
            data.setProperty( "ChartPeriod", "Caption", new Value( "ChartPeriod" ) );

            data.addValue( "Start", new Value( Value.TYPE_DATE ), false );
            data.addValue( "End", new Value( Value.TYPE_DATE ), false );

            data.addValue( "Category", new Value( Value.TYPE_STRING ), false );
            data.setProperty( "Category", "Collection", "ProjectTemplates" );
            data.setProperty( "Category", "CaptionsCategory",
                    "Value.ProjectTemplates" );

            data.addValue( "Active", new Value( (byte) 7 ), false );
            data.setProperty( "Active", "Collection", "Activity" );
            data.setProperty( "Active", "DefaultType", "STRING" );
            data.setProperty( "Active", "AllowDuplicates", new Value( false ) );
            data.setProperty( "Active", "ShowNew", new Value( false ) );
            data.setProperty( "Active", "ShowCut", new Value( false ) );
            data.setProperty( "Active", "ShowInvert", new Value( false ) );
            data.setProperty( "Active", "ShowPrint", new Value( false ) );
            data.setProperty( "Active", "ShowReport", new Value( false ) );
            data.setProperty( "Active", "ShowNavigator", new Value( false ) );
            data.setProperty( "Active", "ShowPaste", new Value( false ) );
            data.setProperty( "Active", "ShowCopy", new Value( false ) );
            // ShowPrint is set a second time with the same value, so the result is unchanged.
            data.setProperty( "Active", "ShowPrint", new Value( false ) );
            data.setProperty( "Active", "ShowListTag", new Value( false ) );
            data.setProperty( "Active", "ShowFind", new Value( true ) );

            data.addValue( "Projects", new Value( (byte) 7 ), false );
            data.setProperty( "Projects", "AllowedDocumentType", "Project" );
            data.setProperty( "Projects", "DefaultType", "DOCUMENT_LINK" );
            data.setProperty( "Projects", "ShowNew", new Value( false ) );
            data.setProperty( "Projects", "ShowCut", new Value( false ) );
            data.setProperty( "Projects", "ShowFind", new Value( false ) );
            data.setProperty( "Projects", "ShowPrint", new Value( false ) );
            data.setProperty( "Projects", "ShowReport", new Value( false ) );
            data.setProperty( "Projects", "ShowNavigator", new Value( false ) );
            data.setProperty( "Projects", "ShowRemove", new Value( false ) );
            data.setProperty( "Projects", "ShowCopy", new Value( false ) );
            data.setProperty( "Projects", "ShowPaste", new Value( true ) );
            data.setProperty( "Projects", "ShowInvert", new Value( true ) );
            data.setProperty( "Projects", "ShowListTag", new Value( true ) );

            // In active-only mode these fields are only hidden, not removed; their values are
            // still read during a search.
            if ( useOnlyActive ) {
                data.setProperty( "ChartPeriod", "Visible", new Value( false ) );
                data.setProperty( "Start", "Visible", new Value( false ) );
                data.setProperty( "End", "Visible", new Value( false ) );
                data.setProperty( "Category", "Visible", new Value( false ) );
            }

        } catch ( DuplicateValueException ex ) {
            // Should not occur since the document was cleared before
            application.log( ex );
        }

        // Set the Listener for the view
        this.setActionListener( new ExtendedActionListener() {

            // Handler for events on this view
            @Override
            public void actionPerformed( final ActionEvent actionEvent )
                    throws Exception {

                // Get needed variables
                Document document = getDocument();
                View view = (View) actionEvent.getSource();
                String action = actionEvent.getActionCommand();

                // Confirm time period by selecting the ChartPeriod box.
                if ( action.equals( "OnConfirmChartPeriod" ) ) {
                    String periodName =
                            document.stringValue( "ChartPeriod" );
                    // With no period chosen, Start and End keep their current values, but the view
                    // is still redisplayed.
                    if ( periodName != null ) {
                        TimePeriod period =
                                DateUtils.createPeriod( periodName );
                        document.setValue( "Start", period.getStart() );
                        document.setValue( "End", period.getEnd() );
                    }
                    view.redisplay();

                    // Search
                } else if ( action.equals( "Search" ) ) {

                    // If one of the required field is empty, then present a
                    // dialog with the unfilled fields and do nothing.
                    // Keep in mind to consider: the "useOnlyActive" flag makes the start,
                    // end and category field invisible.
                    if ( ( ( J.notNull( document.getValue( "Active" ) ) )
                            && ( ( J.notNull( document.getValue( "Start" ) ) )
                            && ( J.notNull( document
                            .getValue( "End" ) ) )
                            && ( J.notNull( document
                            .getValue( "Category" ) ) ) ) )
                            || ( useOnlyActive && ( J.notNull( document
                            .getValue( "Active" ) ) ) ) ) {

                        DateTime start =
                                document.dateTimeValue( "Start" );
                        DateTime end =
                                document.dateTimeValue( "End" );
                        String categoryProject =
                                document.stringValue( "Category" );

                        // Fill "Projects" with the projects matching the criteria
                        document
                                .setValue( "Projects", setProjects( document,
                                        start, end, categoryProject ) );
                        // Redisplay so the new project list becomes visible.
                        view.redisplay();

                        // Present the dialog with the unfilled fields
                    } else {
                        String message =
                                application.getCaption( "Condition",
                                "Fields must not be empty" );
                        String messageField4 = application.getCaption( "Document",
                                "Active" );
                        // Only list the fields the user can actually see in the current mode.
                        if ( useOnlyActive ) {
                            view.showDialog( new ViewDialog(
                                    (byte) 2,
                                    message + ": "
                                            + messageField4,
                                    null ) );
                        } else {
                            String messageField1 = application.getCaption( "Document",
                                    "Begin" );
                            String messageField2 = application.getCaption( "Document",
                                    "End" );
                            String messageField3 = application.getCaption( "Document",
                                    "CategoryProject" );
                            
                            view.showDialog( new ViewDialog(
                                    (byte) 2,
                                    message + ": "
                                            + messageField1 + ", "
                                            + messageField2 + ", "
                                            + messageField3 + ", "
                                            + messageField4,
                                    null ) );
                        }

                    }

                    // Confirm:
                } else if ( action.equals( "Confirm" ) ) {

                    // If the list of "Projects" is empty, then do nothing.
                    if ( J.notNull( document.getValue( "Projects" ) ) ) {
                        // The list only needs to be non-null here; confirm() checks again whether
                        // any entries are selected.
                        confirm( view );

                        // Tell the user that no project is selected
                    } else {
                        String message =
                                application.getCaption( "Condition",
                                "At least one project must be selected" );
                        view.showDialog( new ViewDialog( (byte) 2,
                                message, null ) );
                    }

                }

            }

        } );
    }


    /**
     * In the given dialog, set the field "Projects" according to the given
     * fields in the given document.
     * 
     * @param document
     *            The document in which to set the values
     * @param start
     *            Begin of time period.
     * @param end
     *            End of time period.
     * @param categoryProject
     *            Category of Projects
     * @return List of projects matching the given properties
     */
    private ValueList setProjects( final Document document,
            final DateTime start, final DateTime end,
            final String categoryProject ) {

        // Selected activity states
        ValueList activitys = document.collectionValue( "Active" );

        // Fill the list according to the search-result
        ValueList projects = new ValueList();

        // Set the query to do a query for projects
        Query projectQuery = new Query();
        // Access control is turned off, so the search finds every project regardless of the
        // current user's permissions.
        projectQuery.setAccessControl( false );
        projectQuery.setDocumentType( "Project" );

        // One expression per selected activity state
        QueryExpression[] activitysQueryExpressions =
                new QueryExpression[activitys.size()];
        // Each selected activity state becomes one expression; they are OR-combined below, so a
        // project matches if it has any of these states.
        for ( int i = 0; i < activitys.size(); i++ )
            activitysQueryExpressions[i] =
                    new QueryExpression( "Active", (byte) 8, new Value(
                            activitys.get( i ) ) );

        // Only search if at least one state is selected
        if ( activitys.size() > 0 ) {

            // Create expressions
            List<QueryExpression> expressions =
                    new ArrayList<QueryExpression>();
            // The date and category criteria are left out in active-only mode, since those fields
            // are hidden and may be null.
            if ( !useOnlyActive ) {
                expressions.add( new QueryExpression(
                        "ProjectBeginDatePlanning", (byte) 5, new Value(
                                start ) ) );
                expressions.add( new QueryExpression(
                        "ProjectEndDatePlanning", (byte) 3, new Value( end ) ) );
                expressions.add( new QueryExpression( "Category", (byte) 0,
                        new Value( categoryProject ) ) );
            }
            // Restricts the results to projects whose ParentProject is an empty string, i.e.
            // top-level projects.
            expressions.add( new QueryExpression( "ParentProject", (byte) 0,
                    new Value( "" ) ) );

            // Add expressions, a project must meet one of the states
            // (active) but in all other fields it must meet all of the
            // given values (and)
            projectQuery.add( Query.or( activitysQueryExpressions ) );
            // The OR group of states and the AND group of the other criteria are both added to the
            // query; each project must match both.
            projectQuery.add( Query.and( expressions ) );

            projects = application.perform( projectQuery ).getCollection();
        }

        return projects;
    }


    /**
     * Recalculate the projects selected in the given dialog and show their names.
     */
    public void confirm( View view ) {

        // Initialize
        Document document = view.getDocument();
        // Only entries the user marked in the list are recalculated, not every search result.
        ValueList selected = new ValueList();
        ValueList entries = document.collectionValue( "Projects" );
        String projects = "";

        // Collect the selected entries
        for ( int entryIndex = 0; entryIndex < entries.size(); entryIndex++ ) {
            if ( entries.isSelected( entryIndex ) ) {
                selected.add( entries.get( entryIndex ) );
            }
        }
        if ( selected.size() > 0 ) {

            // Process the selected projects
            int size = selected.size();
            for ( int i = 0; i < size; i++ ) {

                Value selectedEntry = selected.get( i );
                DocumentLink selectedEntryLink =
                        selectedEntry.documentLinkValue();
                // A project that cannot be loaded or recalculated is logged and skipped; the
                // remaining projects are still processed, and the summary only names those that
                // loaded.
                try {
                    Document selectedEntryDocument =
                            application.load( selectedEntryLink );

                    // Manage the list of projects
                    projects =
                            addToProjects( i, size, projects,
                                    selectedEntryDocument );

                    // Do the recalculation for this project
                    ProjectUtils.recalculate( selectedEntryDocument, true );

                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                } catch ( ApplicationException ex ) {
                    application.log( ex );
                }
            }
            // Show the projects when all selected ones were processed.
            String message =
                    application.getCaption( "RecalculateProjectsDialog",
                            "RecalculateProjectsDialogDone" );
            view.showDialog( new ViewDialog( (byte) 0,
                    message + ":" + "\n" + projects, null ) );

            // When no project has been selected, then present a dialog
        } else {
            String message =
                    application.getCaption( "Condition",
                            "At least one project must be selected" );
            view.showDialog( new ViewDialog( (byte) 2, message, null ) );
        }
    }


    /**
     * Closes the dialog without recalculating anything.
     */
    public void cancel( View view ) {
        view.close();
    }


    /**
     * Add the description of the given project to the given text.
     * 
     * @param i
     *            Index of the project in the list.
     * @param size
     *            Number of projects to deal with.
     * @param projects
     *            Text to which the project description is to be added.
     * @param doc
     *            Document to be added.
     * @return Text with the descriptions of the processed projects.
     */
    private String addToProjects( final int i, final int size,
            final String projects, final Document doc ) {
        // Builds one description per line. Example: for three projects A, B, C the result is
        // "A\nB\nC". The index must count up from 0 to size-1, with no line break after the last
        // one.
        String ret = projects;

        // If there is only one project, then use its description alone
        if ( size == 1 ) {
            // A single project replaces the text instead of appending to it, so any earlier
            // content is discarded.
            ret = doc.getDescription();

            // The last of multiple projects gets no line break
        } else if ( size == i + 1 ) {
            ret = ret + doc.getDescription();

        } else {
            ret = ret + doc.getDescription() + "\n";
        }
        return ret;
    }
}
