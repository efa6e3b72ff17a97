/*
 * Builds a Gantt chart image from project data. evaluate runs the chart's input filter
 * (Chart_GanttFilter) over the parameters, turns the display flags into a GanttConfiguration, and
 * picks the projects. Those are either every project matched by a ParentProject query or the top
 * projects of the filtered set, and each is loaded as a Project entity into pmProjects. format
 * then calls createImage, which flattens each project into rows, hands them to a GanttChart, draws
 * over the Start/End window and saves the picture as a JPEG. evaluate must run first, because
 * format and createImage read the parameters, configuration and pmProjects that it sets.
 */
package de.norvovex.charts.ganttCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.GraphicsUtils;
import com.cyteto.v20.util.ImageMap;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttHelper;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectPlanning.ConfigurationUtils;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Chart_Gantt3 extends AbstractProjectileChart implements ImageOnlyChart {

    /**
     * Set by evaluate and read again later for the image file name and for TopProjectsOnly, Start,
     * End, Width and LineHeight.
     */
    private Document parameters;

    /**
     * Rebuilt on each evaluate; it decides both which entity kinds createImage flattens and how
     * the GanttChart draws them.
     */
    protected GanttConfiguration configuration;

    /**
     * Raw list of Project entities in the sorted order of the project collection; replaced with a
     * new list on each evaluate.
     */
    protected List pmProjects;

    private GanttChart ganttChart;

    /**
     * Only the Application constructor assigns this, and evaluate needs it to look up each
     * project.
     */
    private DocumentEntityFactory entityFactory;

    /**
     * Assigns none of this class's fields, so entityFactory stays null.
     */
    public Chart_Gantt3() {
    }

    public Chart_Gantt3( Application application ) {
        // The chart name "Chart_Gantt3" is passed to the superclass; the factory is bound to the
        // datastore named "Default".
        super( application, "Chart_Gantt3" );
        Projectile projectile = application.getComponentOfType(
            Projectile.class );
        projectile.getCustomization( "Chart_Gantt" );

        entityFactory = new DocumentEntityFactory( application.getDatastore(
            "Default" ) );
    }


    /**
     * Fills configuration and pmProjects from the parameters and the filtered source data; every
     * path that completes returns true.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        this.parameters = parameters;

        this.pmProjects = new ArrayList();

        ChartInputDataFilter filter = new ChartInputDataFilter( application,
            new Chart_GanttFilter( application ),
            application.fullname( "./config/charts/Empty.xml" ) );
        // The map is keyed by document type; only its "Project" entry is read below.
        Map data = filter.getSourceData( parameters );

        configuration = (GanttConfiguration) ConfigurationUtils.createDefaultConfiguration();
        configuration.setShowProjects( parameters.booleanValue( "ShowProjects" ) );
        // TopProjectsOnly overrides the detail flags: jobs, processes, milestones and employees
        // are all forced off, whatever their own parameters say.
        boolean topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );
        if ( !topProjectsOnly ) {
            configuration.setShowJobs( parameters.booleanValue( "ShowJobs" ) );
            configuration.setShowProcesses( parameters.booleanValue(
                "ShowProcesses" ) );
            // Processes take precedence over jobs: with ShowJobs=true and ShowProcesses=true the
            // result is jobs off and processes on.
            if ( parameters.booleanValue( "ShowProcesses" ) ) {
                configuration.setShowJobs( false );
            }
            configuration.setShowMilestones( parameters.booleanValue(
                "ShowMilestones" ) );
            configuration.setShowEmployees( parameters.booleanValue(
                "ShowEmployee" ) );
        } else {
            configuration.setShowTopProjectsOnly( topProjectsOnly );
            configuration.setShowJobs( false );
            configuration.setShowProcesses( false );
            configuration.setShowMilestones( false );
            configuration.setShowEmployees( false );
        }
        // Links and dates are applied in both branches, so TopProjectsOnly does not affect them.
        configuration.setShowLinks( parameters.booleanValue( "ShowLinks" ) );
        configuration.setShowDates( parameters.booleanValue( "ShowDates" ) );

        String displayMode = parameters.stringValue( "DisplayMode" );
        if ( displayMode == null ) {
            displayMode = "PlannedAndActual";
        }
        // A substring match on the mode. "PlannedAndActual" (also the default for null) turns on
        // both, "Planned" gives planned only, and a value containing neither word turns both off.
        boolean showPlanned = displayMode.indexOf( "Planned" ) != -1;
        boolean showActual = displayMode.indexOf( "Actual" ) != -1;
        configuration.setShowPlanned( showPlanned );
        configuration.setShowTracked( showActual );

        parameters.dateTimeValue( "Start" );
        parameters.dateTimeValue( "End" );

        // Wenn keine Projekte spezifiziert werden entsprechende Filter generieren
        CollectionDocument projects = (CollectionDocument) data.get(
            "Project" );
        if ( projects == null ) {
            // With no filtered Project collection, every Project whose ParentProject equals a new
            // document-link Value is loaded, with SQL_LoadAll set and descriptive sorting.
            Query q = new Query();
            q.setDocumentType( "Project" );

            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

            q.add( Query.exp( "ParentProject", "=",
                new Value( Value.TYPE_DOCUMENT_LINK ) ) );
            q.setSorting( new DescriptiveSorting() );
            projects = application.performQuery( q );
        }

        else {
            Projectile projectile = application.getComponentOfType(
                Projectile.class );
            // A filtered collection is first reduced to its top projects and then sorted with the
            // application's descriptive sorting.
            projects = projectile.getTopProjects( projects );
            projects.sort( application.getDescriptiveSorting() );
        }

        for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
            Document projectDoc = projects.getDocument( i );

            // Projekt auslesen und zur Liste hinzufuegen
            Project pmProject = (Project) entityFactory.find(
                new EntityAddress( EntityType.PROJECT,
                    projectDoc.stringValue( "Project" ) ) );
            pmProjects.add( pmProject );
        }

        spreadSheet.selectWorksheet( "ImageData" );

        return true;

    }


    /**
     * Adds a bold title and a space, renders the image to the default file name derived from the
     * parameters, then references that same file name in an Image element and appends the default
     * parameter info.
     */
    public void format( DocumentWriter output ) {

        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        String filename = ChartUtils.getDefaultImageFileName( parameters );
        setImage( createImage( filename ) );

        Image image = new Image( filename );
        output.add( image );

        ChartUtils.addDefaultParameterInfo( this, output );
    }


    /**
     * Draws the chart for pmProjects with the current configuration and writes it as a JPEG to
     * filename. The returned File is built from filename.
     */
    public File createImage( String filename ) {

        // Projects are always included; milestones, processes and jobs are added only when the
        // configuration shows them, so the TopProjectsOnly settings from evaluate carry through
        // here.
        FlatListConfiguration config = new FlatListConfiguration();

        config.addProjects();
        if ( configuration.getShowMilestones() ) {
            config.addMilestones();
        }
        if ( configuration.getShowProcesses() ) {
            config.addProcesses();
        }
        if ( configuration.getShowJobs() ) {
            config.addJobs();
        }
        config.setSortDepth( true );

        List flatList = new ArrayList();

        List tempList = new ArrayList();

        boolean topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );

        for ( int projectIndex = 0; projectIndex < pmProjects.size();
             projectIndex++ ) {

            Project currentProject = (Project) pmProjects.get( projectIndex );

            // In top-only mode each project is a single row and is not flattened; otherwise all of
            // its flattened rows are appended in order after the rows of earlier projects.
            if ( topProjectsOnly ) {
                flatList.add( currentProject );
            }

            else {
                tempList = currentProject.flatten( config );

                // Temporal List zu Gesamtliste zufuegen
                for ( int lineIndex = 0; lineIndex < tempList.size();
                     lineIndex++ ) {
                    flatList.add( tempList.get( lineIndex ) );
                }
            }
        }

        // Liste uebergeben
        ganttChart = GanttHelper.createGanttChart();
        ganttChart.setConfiguration( configuration );
        ganttChart.setTranslator( application );
        ganttChart.setShowInteractiveHandles( false );

        GanttHelper.addEntities( application, ganttChart, flatList );

        ImageMap imageMap = new ImageMap();

        DateTime start = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );

        int width = parameters.intValue( "Width" );
        int lineHeight = parameters.intValue( "LineHeight" );

        // A missing Start or End stays a null Date when passed to draw.
        Date startDate = null;
        if ( start != null ) {
            startDate = start.getTime();
        }
        Date endDate = null;
        if ( end != null ) {
            endDate = end.getTime();
        }

        // Liste in Bild zeichnen und Bild speichern
        java.awt.Image image = ganttChart.draw( projectile, startDate, endDate, width,
            lineHeight, null, imageMap, application.getLocalTime() );

        File imageFile = new File( filename );

        try {
            // Any relative file name is resolved against the working directory by getAbsolutePath.
            GraphicsUtils.saveJpg( image, imageFile.getAbsolutePath() );

        } catch ( IOException ex ) {
        }

        return imageFile;
    }


    /**
     * Returns {begin, end}. An empty list gives the first day of the current month through the
     * last day of the third month after it: on 15 March, begin is 1 March and end goes to 15 July,
     * then 1 July, then 30 June. Otherwise begin is the earliest planned project start and end is
     * the latest planned project end.
     */
    protected DateTime[] getTimeFrame( List pmProjects ) {
        DateTime begin = null;
        DateTime end = null;

        if ( pmProjects.size() == 0 ) {
            begin = new DateTime();
            begin.set( Calendar.DATE, 1 );

            end = new DateTime();
            end.add( Calendar.MONTH, 4 );
            end.set( Calendar.DATE, 1 );
            end.add( Calendar.DATE, -1 );
        }

        else {
            for ( int i = 0; i < pmProjects.size(); i++ ) {
                Project pmProject = (Project) pmProjects.get( i );

                Date projectBegin = pmProject.getProjectBeginDatePlanning();
                Date projectEnd = pmProject.getProjectEndDatePlanning();

                if ( begin == null ) {
                    begin = new DateTime( projectBegin );
                } else if ( new DateTime( projectBegin ).compare( begin ) < 0 ) {
                    begin = new DateTime( projectBegin );
                }
                if ( end == null ) {
                    end = new DateTime( projectEnd );
                } else if ( end.compare( new DateTime( projectEnd ) ) < 0 ) {
                    end = new DateTime( projectEnd );
                }
            }
        }

        DateTime[] timeFrame = new DateTime[ 2 ];
        timeFrame[ 0 ] = begin;
        timeFrame[ 1 ] = end;
        return timeFrame;
    }


    @Override
    public void registerChart() {
        // Registers this class under the "GanttChart" name with the "PerformGanttChart3" key.
        ChartRegistry.registerChart( "GanttChart", "PerformGanttChart3",
            this.getClass() );
    }

}
