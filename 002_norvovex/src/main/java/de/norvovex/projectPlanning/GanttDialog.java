/*
 * Shows a calculated project plan as a Gantt chart dialog bound to the project's document. The
 * constructor builds a document-based model and picks a controller: the project-specific one when
 * the Gantt configuration carries a planning configuration link, otherwise the standard one. It
 * then renders the chart image and may fill a chooser of chart configurations. Next it installs
 * the layout from GanttDialog.rav and opens the log at once if the protocol's log reached error
 * level. updateImage publishes the rendered file under a registered URL and, under gui5, has the
 * client rebuild the view. Static helpers turn a stored planning configuration into a
 * SimpleGanttConfiguration and a custom entity order into a comparator.
 */
package de.norvovex.projectPlanning;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.gui.ExtendedLogView;
import com.cyteto.v20.log.gui.LogViewConfig;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.gantt.Gantt;
import de.norvovex.gantt.GanttColumn;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.dialog.GanttDialogController;
import de.norvovex.gantt.dialog.GanttImage;
import de.norvovex.gantt.dialog.impl.DocumentBasedGanttDialogModel;
import de.norvovex.gantt.dialog.impl.StandardGanttDialogController;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.computation.PPLogMessage;
import de.norvovex.projectPlanning.gui5.EntityComparator;
import de.norvovex.projectPlanning.gui5.Gui5ProjectPlanning;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GanttDialog
       extends View
       implements de.norvovex.gantt.dialog.GanttDialog {

    /**
     * Names this view type; each dialog builds its own ref from this entity plus a link to its
     * project document.
     */
    public final static Gui5Ref REF = new Gui5Ref( "GanttDialog" );
    /**
     * The calculated project; its id addresses the view's document, and its planned begin and end
     * set the chart range.
     */
    protected Project results;
    /**
     * May be null; install then hides the log button.
     */
    private CalculationProtocol protocol;
    private GanttDialogController controller;
    private DocumentBasedGanttDialogModel model;
    private GanttImage  ganttImage;


    public GanttDialog(
            Projectile projectile,
            MainView mainView,
            Project results,
            GanttConfiguration ganttConfiguration,
            Set<Entity> changedEntities,
            CalculationProtocol protocol,
            boolean wasCalculated )
            throws BsmException {

        // Binds the view to the Default.Project document with the project's id.
        super(
                projectile.getApplication(),
                new Gui5Ref(
                        REF.getEntity(),
                        new DocumentLink(
                                "Default",
                                "Project",
                                new Value( results.getId() ) ) ) );

        this.results = results;
        this.protocol = protocol;
        // Loads the bound document now, because the model below is built on this.document.
        getDocument( true );
        // The changed entities are copied into a new set, so later changes to the caller's set do
        // not reach the model.
        model = new ProjectGanttDialogModel(
                this.document,
                ganttConfiguration,
                results,
                new HashSet<Entity>( changedEntities ),
                mainView,
                wasCalculated );
        
        // A non-null config means the Gantt configuration came from a stored planning
        // configuration, as createGanttConfig builds it; only then is the project-specific
        // controller used.
        if( ganttConfiguration.getConfig() != null ) {
            controller = new ProjectGanttDialogController(
                    (WebBasedApplication) application, model, ganttConfiguration, this );
        } else {
            controller = new StandardGanttDialogController(
                    (WebBasedApplication) application, model, this );
        }

        // The chosen controller receives the dialog's actions.
        setActionListener( controller );

        // The model is fully set up before the image is created and drawn, since the image is
        // built on this model.
        model.setStart( results.getProjectBeginDatePlanning() );
        model.setEnd( results.getProjectEndDatePlanning() );
        model.setLineHeight(ganttConfiguration.getLineHeight());
        model.setWidth(ganttConfiguration.getWidth());
        model.setComparator(ganttConfiguration.getComparator());
        model.setChartColumns(ganttConfiguration.getChartColumns());
        
        ganttImage = new ProjectGanttImage(
                projectile,
                application,
                model,
                results,
                projectile.getApplication().getLocalTime() );
        // Drawn before install, because install calls updateImage, which registers the image file.
        ganttImage.drawGantt();

        // Must run before install, which hides the Config field when this returns false.
        boolean showConfig = setupConfigField( ganttConfiguration );
        
        install( showConfig );

        // Opens the log at once only when its highest level equals Log.ERROR; any other maximum
        // leaves it to the log button.
        if( protocol != null
            && protocol.getLog() != null
            && protocol.getLog().getMax() == Log.ERROR )
        {
            showLog( protocol.getLog(), true );
        }

        setIcon( "timing" );
    }


    /**
     * Under gui5, and only when the configuration has a link, it fills the GanttChartConfig
     * collection. The collection gets every ProjectPlanning document in the Clients datastore
     * flagged ShowInChart, sorted by Id. It sets the Config field to the current link and limits
     * the field to that collection and to Clients.ProjectPlanning documents. Otherwise it changes
     * nothing and returns false.
     */
    private boolean setupConfigField( GanttConfiguration configuration ) {

        if( application.gui5()
            && configuration.getConfig() != null )
        {
            ValueList collection =
                    application.getCollectionManager()
                    .get( "GanttChartConfig" );

            // The collection belongs to the application, so it is cleared first; without this,
            // each opening of the dialog would add duplicates.
            collection.clear();
            Query query = Query.create( true, "ProjectPlanning" );
            query.add( Query.exp(
                    "ShowInChart", "=", new Value( true ) ) );
            query.setDatastore( "Clients" );
            query.sort( "Id", true );
            CollectionDocument configs = application.perform( query );

            collection.addAll( configs.toList() );

            getDocument().set( "Config",
                    new Value( configuration.getConfig() ) );
            
            getDocument().setProperty( "Config", FieldProperty.Collection, "GanttChartConfig" );
            getDocument().setProperty( "Config",
                    FieldProperty.AllowedDocumentType, "Clients.ProjectPlanning" );
            
            // Turns off new, paste, find and goto on the field, leaving selection from the
            // prepared collection.
            getDocument().setProperty( "Config", "ShowNew", false );
            getDocument().setProperty( "Config", "ShowPaste", false );
            getDocument().setProperty( "Config", "ShowFind", false );
            getDocument().setProperty( "Config", "ShowGoto", false );
            
            return true;
        }
        
        return false;
    }


    /**
     * Copies chart columns, line height, width and the show flags from the stored planning
     * configuration. Dates, employees, states and top-projects-only are always switched off, and
     * sorting is always descriptive. The config link is set only after the load succeeds. A
     * missing document is logged, and the configuration is returned without the values read from
     * it.
     */
    public static SimpleGanttConfiguration createGanttConfig(
            DocumentLink ppConfig, Application application )
    {
        SimpleGanttConfiguration ganttConfig = new SimpleGanttConfiguration();
        try {
            Document config = application.load( ppConfig );
            ganttConfig.setConfig( ppConfig );
            ganttConfig.setChartColumns( getChartColumns( config, application ) );

            ganttConfig.setLineHeight( config.intValue( "LineHeight" ) );
            ganttConfig.setWidth( config.intValue( "Width" ) );

            ganttConfig.setShowAbsences( config.booleanValue( "ShowAbsences" ) );
            ganttConfig.setShowCriticalPath( config.booleanValue( "ShowCriticalPath" ) );
            ganttConfig.setShowJobs( config.booleanValue( "ShowJobs" ) );
            ganttConfig.setShowLinks( config.booleanValue( "ShowLinks" ) );
            ganttConfig.setShowMilestones( config.booleanValue( "ShowMilestones" ) );
            ganttConfig.setShowPlanned( config.booleanValue( "ShowPlanned" ) );
            ganttConfig.setShowProcesses( config.booleanValue( "ShowProcesses" ) );
            ganttConfig.setShowProjects( config.booleanValue( "ShowProjects" ) );
            ganttConfig.setShowTracked( config.booleanValue( "ShowTracked" ) );

            ganttConfig.setShowDates(false);
            ganttConfig.setShowEmployees(false);
            ganttConfig.setShowStates(false);
            ganttConfig.setShowTopProjectsOnly(false);
            ganttConfig.setSortDescriptive(true);

        } catch( DataNotFoundException ex ) {
            application.log( ex );
        }

        return ganttConfig;
    }


    /**
     * Returns null when createCustomOrder yields no order, so callers must accept a missing
     * comparator.
     */
    public static EntityComparator createEntityComparator(
            Document project, Application application) {
        List<String> order = Gui5ProjectPlanning.createCustomOrder( project,
                application );
        if( order != null ) {
            return new EntityComparator( order );
        }
        return null;
    }

    /**
     * Loads each link in the Columns collection as a column document giving the field, the maximum
     * chart width and an optional caption. Links whose document is not found are skipped without
     * logging, and the remaining columns keep their order. A null configuration gives an empty
     * list.
     */
    private static List<GanttColumn> getChartColumns(
            Document ppConfig,
            Application application)
    {

        List<GanttColumn> chartColumns = new ArrayList<GanttColumn>();
        if( ppConfig != null ) {
            for( Value columnValue : ppConfig.collectionValue( "Columns" ) ) {
                try {
                    Document columnDoc = application.load( columnValue.documentLinkValue() );
                    GanttColumn column = new GanttColumn( columnDoc.stringValue( "Field" ) );
                    column.setMaxWidth( columnDoc.intValue( "ChartWidth" ) );
                    String caption = columnDoc.stringValue("Caption");
                    // A missing caption stays null rather than being localized.
                    column.setCaption(caption != null ? Loc.name(caption) : null);
                    chartColumns.add( column );
                } catch( DataNotFoundException ex ) {
                }
            }
        }
        return chartColumns;
    }


    /**
     * Installs the layout from GanttDialog.rav and shows the image. It hides the log button when
     * there is no log, and the Config field when no chooser was set up. It then appends a two-row
     * color legend and redisplays the view.
     */
    protected void install(boolean showConfig) {
        try {
            RapidView rapidView = new RapidView(
                    application,
                    this,
                    "GanttDialog.rav" );

            rapidView.install( this );
            updateImage();

            if( protocol == null || protocol.getLog() == null ) {
                getFromTab( null, "bShowLog" ).setVisible( false );
            }

            if(!showConfig) {
                ViewComponent field = getFromTab(null, "Config");
                if(field != null) {
                    field.setVisible(false);
                }
            }
            
            ViewComponent c;
            // The legend is a grid of two 20-wide color swatches and a caption on each row; next()
            // moves one cell on and newLine() starts the next row.
            Geometry g = new Geometry( 1, 1, 0, 0 );

            // Under gui5 each swatch is a label of non-breaking spaces with a background color;
            // otherwise it is a space component.
            if(application.gui5()) {
                c = addLabel( g, "&nbsp&nbsp;&nbsp;&nbsp;&nbsp;", "LEGEND_TABLE");
            } else {
                c = addSpace( g, "LEGEND_TABLE" );
            }
            c.setWidth("20");
            c.setBackgroundColor( Gantt.ABSENCE_COLOR );
            g = g.next();
            if(application.gui5()) {
                c = addLabel( g, "&nbsp&nbsp;&nbsp;&nbsp;&nbsp;", "LEGEND_TABLE");
            } else {
                c = addSpace( g, "LEGEND_TABLE" );
            }
            c.setWidth("20");
            c.setBackgroundColor( Gantt.PARTIAL_ABSENCE_COLOR );
            g = g.next();
            c = addLabel( g, application.getCaption( "Gantt", "Absence (Day/Partial)" ),
                    "LEGEND_TABLE" );

            // Ends the absence row; the holiday row follows with the same layout.
            g = g.newLine();

            if(application.gui5()) {
                c = addLabel( g, "&nbsp&nbsp;&nbsp;&nbsp;&nbsp;", "LEGEND_TABLE");
            } else {
                c = addSpace( g, "LEGEND_TABLE" );
            }
            c.setWidth("20");
            c.setBackgroundColor( Gantt.HOLIDAY_COLOR );
            g = g.next();
            if(application.gui5()) {
                c = addLabel( g, "&nbsp&nbsp;&nbsp;&nbsp;&nbsp;", "LEGEND_TABLE");
            } else {
                c = addSpace( g, "LEGEND_TABLE" );
            }
            c.setWidth("20");
            c.setBackgroundColor( Gantt.HALF_HOLIDAY_COLOR );
            g = g.next();
            c = addLabel( g, application.getCaption( "Gantt", "Holiday (Day/Half)" ),
                    "LEGEND_TABLE" );
            g = g.newLine();
            redisplay();

        } catch( IOException ex ) {
            // An IOException while installing the layout is logged, not rethrown.
            application.log( ex );
        }
    }


    @Override
    public void updateImage() {
        // Registers the image file with the application on every call and puts the returned id in
        // the URL. Example: id 42 and file gantt.png give the URL base +
        // "?f=$APPREG_42_gantt.png".
        long fileId = application.registerFile(
                ganttImage.getFile() );

        String imageUrl = FileUtils.getUrlBase( application, true )
                + "?f="
                + "$APPREG_"
                + fileId
                + "_"
                + ganttImage.getFile().getName();
        
        // The web application rewrites the URL before any component uses it.
        imageUrl = ( (WebBasedApplication) application ).rewrite( imageUrl );
        
        // Label l2 shows the chart from the external URL, not from a local image.
        ViewComponent ganttComponent = getFromTab( null, "l2" );
        ( (LabelComponent) ganttComponent ).setImage( imageUrl );
        ( (LabelComponent) ganttComponent ).setIsLocalImage( false );

        ViewComponent printButton = getFromTab( null, "l2" );
        // The print control is raw HTML that opens the image in a window named "gantt", so the
        // browser prints the full image.
        String html = "<a href=\"" + imageUrl + "\" target=\"gantt\">" +
                "<img src=\"images/printer_b1_lightgray_22.gif\" border=\"0\" ></a>";
        ( (HtmlComponent) getFromTab( null, "bPrint" ) ).setRawHTML( html );
        ( (LabelComponent) printButton ).setIsLocalImage( false );
        // Under gui5 the current reply closes this view, its cached JSON is cleared and it is
        // shown again, so the client rebuilds it with the new image URL.
        if( application.gui5() ) {
            Reply reply = ( (Gui5Application) application ).getCurrentTransaction();
            reply.close( getRef() );
            setGui5Json( null );
            application.show( this );
        }
    }


    @Override
    public GanttImage getGanttImage() {
        return ganttImage;
    }


    @Override
    public void close() {
        // The application closes and removes this view.
        application.close( this );
    }


	@Override
	public void showLog()
	{
		// With the system property develop set to "1", the extended log view opens with the
		// planning log configuration; otherwise the plain log view opens. Both branches read
		// protocol.getLog(), so they need a protocol; install hides the log button when there is
		// no protocol or no log.
		if( System.getProperty( "develop", "0" ).equals( "1" ) )
		{
			LogViewConfig config = PPLogMessage.createLogViewConfig( application );
			application.show( new ExtendedLogView( application, protocol.getLog(), false, config ) );
		}
		else
		{
			showLog( protocol.getLog(), true );
		}
	}
}
