/*
 * Shows a chart document inside a ChartPortlet, switching between a parameter form and the files
 * of the chart's result. The constructor captures the existing action listener and puts this view
 * in its place. It handles performNow, showParameters, showResult and changeChart itself and
 * forwards every other command. update rebuilds all components each time, choosing the mode from
 * the portlet's customize and force flags and whether currentResult exists. Those portlet flags
 * are state shared with the portlet, and update and the action methods change them.
 */
package de.norvovex.charts.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.documenttoolbar.ToolbarTag;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.multiselect.IncludeTarget;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FilesetView;

import de.norvovex.intro.chart.ChartPortlet;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleChartView extends BasicView
        implements ExtendedActionListener {

    /**
     * The two layout files are loaded once in the constructor, with the "Customize" definition
     * when the portlet is customizing, and update installs one of them depending on the mode.
     */
    private static final String RESULT_RAV_FILE = "SimpleChartView_Result.rav";
    private static final String PARAMETERS_RAV_FILE = 
            "SimpleChartView_Parameters.rav";
    
    /**
     * Holds the listener that findActionListener found before this view replaced it. It receives
     * every unhandled command, including the performNow event that computes the chart.
     */
    private ExtendedActionListener realActionListener;
    /**
     * The first document linked in the chart's Results collection, or null; without it the result
     * mode is never chosen.
     */
    private Document currentResult;
    private RapidView parametersRav;
    private RapidView resultRav;
    private ChartPortlet portlet;
    
    /**
     * Fields laid out by the dedicated blocks in parameter mode; the generic custom-field loop
     * skips these names. The list is static and shared by all instances.
     */
    private static List<String> specialFields = new ArrayList<>();
    
    static {
        specialFields.add( "ChartAction" );
        specialFields.add( "IDQL" );
        specialFields.add( "Freetext" );
        specialFields.add( "DocumentType" );
        specialFields.add( "Inputdata" );
        specialFields.add( "ChartPeriod" );
        specialFields.add( "Start" );
        specialFields.add( "End" );
    }
    
    /**
     * Creates a new instance of SimpleChartView
     */
    public SimpleChartView( Document chartDocument, ChartPortlet portlet ) {
        super( chartDocument.getApplication() );
        this.portlet = portlet;
        setTransient( true );
        // The document must be set before getLatestResult, because that method reloads it.
        setDocument( chartDocument );
        currentResult = getLatestResult();
        setComponentSpacing( 3 );
        findActionListener();
        // The listener is captured before setActionListener(this) replaces it; reversing the two
        // steps would make forwarding point back at this view.
        realActionListener = actionListener;
        setActionListener( this );
        Set<String> definitions = new HashSet<>();
        if ( portlet.getCustomize() ) {
            definitions.add( "Customize" );
        }
        try {
            // A failed layout load is logged, and construction continues.
            parametersRav = new RapidView( application, this, 
                    PARAMETERS_RAV_FILE, definitions );
            resultRav = new RapidView( application, this, 
                    RESULT_RAV_FILE, definitions );
        }
        catch ( IOException ex ) {
            application.log( ex );
        }
        setChartDocument( document );

    }

    /**
     * Installs the toolbar actions for the document, then rebuilds and redisplays. It is used both
     * at construction and when another chart is picked.
     */
    private void setChartDocument( Document document ) {
        setDocument( document );
        ToolbarTag.installActionsCollection( document );
        update();        
        redisplay();
    }
    
    public void update() {
        clear();
        
        // Any Tabs property on the chart document is removed before each rebuild.
        Value property = getDocument().getProperty( "Tabs" );
        if ( property != null ) {
            getDocument().removeProperty( "Tabs" );
        }
        
        // Result mode needs a result, plus either a customize flag that is off or a forced result
        // view while isCustomize is false. Example: getCustomize false with a result present shows
        // the result, while a null currentResult always shows the parameters.
        if ( ( ( portlet.isForceResultView() && !portlet.isCustomize() ) 
                || !portlet.getCustomize() ) && currentResult != null ) {         
            // The force flag is cleared only outside portal-view customizing; the customize flag
            // is always turned off in result mode.
            if ( !portlet.isPortalViewCustomize() ) {
                portlet.setForceResultView( false );
            }
            
            portlet.setCustomize( false );

            resultRav.install( this );
            
            Geometry gf = new Geometry();
            
            // The creation time label and the file list both come from the ChartResult loaded from
            // the result document.
            ChartResult chartResult = ChartResult.load( currentResult );
            DateTime created = new DateTime( chartResult.getCreated() );

            addLabel( gf, application.getCaption( "Document", "CreatedAt")
                + ": " + created.getDateTimeString(), "FIELDS_TABLE" );
            gf = gf.newLine();
            
            Geometry gr = new Geometry();
            FilesetView filesetView = new FilesetView( application, application.getCaption( "Chart", "Files" ), chartResult.getFiles(), "chartresult", true, false );
            ViewComponent c = add( (byte) 4, "Files", gr, "RESULT_TABLE" );
            ( (SubViewComponent)c).setSubView( filesetView );
            
            ViewComponent header = filesetView.get( "HEADER" );
            // The fileset's HEADER component is hidden when it exists.
            if ( header != null ) {
                header.setVisible( false );
            }
        }
        else {
            
            // In portal-view customizing the force flag is set while the parameters are shown.
            if ( portlet.isPortalViewCustomize() ) {
                portlet.setForceResultView( true );
            }
            
            portlet.setCustomize( true );

            parametersRav.install( this );
            
            // ChartAction 
            
            if ( document.hasValue( "ChartAction" ) ) {
                Geometry gi = new Geometry();
                addLabel( gi, "Chart", "ACTION_TABLE" );
                gi = gi.newLine();
                addField( gi, "ChartAction", "ACTION_TABLE" );
                gi = gi.newLine();
            }
            
            // Period
            
            if ( document.hasValue( "ChartPeriod" ) && document.hasValue( 
                    "Start" ) && document.hasValue( "End" ) ) {
                Geometry gi = new Geometry();
                addLabel( gi, document.getCaption( "ChartPeriod" ),
                        "PERIOD_TABLE" );
                gi = gi.newLine();
                
                addField( gi, "ChartPeriod", "PERIOD_TABLE" );
                gi = gi.newLine();
                
                addField( gi, "Start", "PERIOD_TABLE" );
                gi = gi.newLine();

                addField( gi, "End", "PERIOD_TABLE" );
                gi = gi.next();
            }
            
            // Freie Abfrage
            
            if ( document.hasValue( "IDQL" ) ) {
                Geometry gi = new Geometry();
                addLabel( gi, "Idql", "IDQL_TABLE" );
                gi = gi.newLine();

                addField( gi, "IDQL", "IDQL_TABLE" );
                gi = gi.newLine();
            }
            
            // Suchmaske
            
            if ( document.hasValue( "Freetext" ) && document.hasValue( "DocumentType" ) ) {
                Geometry gi = new Geometry();
                addLabel( gi, "Quick search", "SEARCH_TABLE" );
                gi = gi.next();

                addLabel( gi, "Category", "SEARCH_TABLE" );
                gi = gi.newLine();

                FieldComponent field = addField( gi, "Freetext",  "SEARCH_TABLE");
                field.setTextRows( 1 );
                field.setTextColumns( 50 );
                gi = gi.next();
                
                field = addField( gi, "DocumentType", "SEARCH_TABLE" );
                field.setCollection( document.getType() + "_Category" );
                gi = gi.next();

                addButton( gi, null, "find_i1_16.gif", "Find", 
                        "actionEvent:AddDocuments", "SEARCH_TABLE" );
                gi = gi.newLine();
            }
            
            // Inputdata
            
            if ( document.hasValue( "Inputdata" ) ) {
                Geometry gi = new Geometry();
                addLabel( gi, "Inputdata", "INPUTDATA_TABLE" );
                gi = gi.newLine();
                addField( gi, "Inputdata", "INPUTDATA_TABLE" );
                gi = gi.next();
            }
            
            // Custom Fields
            
            Geometry gi = new Geometry();
            // A non-special field appears as a label and a field on its own row only when its
            // SimpleChartField property exists and is true.
            for ( int i=0;i<document.size();i++ ) {
                if ( !specialFields.contains( document.getName( i ) ) ) {
                    Value simpleChartField = document.getProperty( i, "SimpleChartField" );
                    if ( simpleChartField != null ) {
                        if ( simpleChartField.booleanValue() ) {
                            addLabel( gi, document.getCaption( i ), "GENERIC_TABLE" );
                            gi = gi.next();
                            addField( gi, document.getName( i ), "GENERIC_TABLE" );
                            gi = gi.newLine();
                        }
                    }
                }
            }
            
        }

        // The OnInit event is attached before init; an ApplicationException from init is logged.
        setOnInit( "actionEvent:OnInit" );
        try {
            init();
        }
        catch  ( ApplicationException ex ) {
            application.log( ex );
        }
    }
    
    /**
     * Reloads the document, and a DatastoreException leaves the in-memory state in place. It then
     * loads the first link in Results, returning null when Results is missing or empty or when
     * loading throws.
     */
    private Document getLatestResult() {
        try {
            document.reload();
        }
        catch ( DatastoreException e ) {
        }
        if ( document.hasValue( "Results" ) ) {
            ValueList results = document.collectionValue( "Results" );
            if ( results.size() > 0 ) {
                try {
                    return application.getDocument( results.get( 0 )
                            .documentLinkValue() );
                }
                catch ( Exception ex ) {
                    return null;
                }
            }
        }
        return null;
    }

    /** (non-Javadoc)
     * @see com.cyteto.v20.application.ExtendedActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent evt ) throws Exception {
        String command = evt.getActionCommand();
        // A performNow is followed by showResult so the fresh result is displayed.
        if ( command.equals( "performNow" ) ) {
            performNow();
            showResult();
        }
        else if ( command.equals( "showParameters" ) ) {
            showParameters();
        }
        else if ( command.equals( "showResult" ) ) {
            showResult();
        }
        else if ( command.equals( "changeChart" ) ) {
            changeChart();
        }
        else {
            realActionListener.actionPerformed( evt );
        }
    }

    /**
     * Saves the chart document and passes a performNow event to the captured listener. It then
     * drops any views that step opened: in gui5 it clears the views of the current reply,
     * otherwise it closes the current view if it changed. Finally it refreshes currentResult.
     */
    public void performNow() throws Exception {
        document.save( true );
        View currentView = application.getCurrentView();
        realActionListener.actionPerformed( 
            new ActionEvent( this, 0, "performNow" ) );
        if ( application.gui5() ) {
            Reply reply = ( (Gui5Application)application ).getCurrentTransaction();
            if ( reply.views != null ) {
                reply.views.clear();
            }
        }
        else {
            if ( application.getCurrentView() != currentView ) {
                application.close( application.getCurrentView() );
            }
        }
        currentResult = getLatestResult();
    }
    
    /**
     * Turns the portlet's customize flag on before rebuilding.
     */
    public void showParameters() {
        portlet.setCustomize( true );
        update();
        redisplay();
    }
    

    public void showResult() {
        portlet.setCustomize( false );
        // With no result, only a message is shown and the current layout is kept.
        if ( currentResult == null ) {
            showMessage( application.getCaption( "System", "No data found" ) );
        }
        else {
            update();            
            redisplay();
        }
    }
    
    public void changeChart() {
        if ( application.gui5() ) {
            selectChartGui5();
        }
        else {
            selectChartGui4();
        }
    }

    /**
     * Builds a dialog with a single Chart field, of type code (byte) 8, filled from the AllCharts
     * query. Confirming fires SelectChart, which loads the chosen chart and switches to it; a
     * missing document is ignored. The dialog is closed whether or not a chart was chosen.
     */
    private void selectChartGui5() {
        View dialog = new View( application );
        dialog.setCaption( 
                Phrase.pleaseSelect( Loc.name( "Chart" ) ) );
        Geometry g = new Geometry();
        dialog.getDocument().addValue( "Chart", (byte) 8 );
        dialog.getDocument().setProperty( "Chart", FieldProperty.Query, "AllCharts" );
        dialog.getDocument().setProperty( "Chart", "OnConfirm", "actionEvent:SelectChart" );
        dialog.addField( g, "Chart" );
        dialog.setActionListener( new ExtendedActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) throws Exception {
                if ( J.equal( "SelectChart", actionEvent.getActionCommand() ) ) {
                    View dialog = (View)actionEvent.getSource();
                    DocumentLink chartLink = dialog.getDocument().documentLinkValue( "Chart" );
                    if ( J.notNull( chartLink ) ) {
                        try {
                            Document chartDocument = application.load( chartLink );
                            setChartDocument( chartDocument );
                        }
                        catch ( DataNotFoundException ex ) {
                        }
                    }
                    application.close( dialog );
                }
            }    
        } );
        application.showDialog( dialog );
    }

    /**
     * Offers a single-selection pick from the AllCharts query. The chosen chart is set both on
     * this view and on the portlet, and a document that is not found is ignored.
     */
    private void selectChartGui4() {
        BSM.selectFromQuery( (ServletApplication)application, "AllCharts", 
                Phrase.pleaseSelect( BSM.name( "Chart" ) ),
                new IncludeTarget() {

            @Override
            public boolean allowMultipleIncludes() {
                return false;
            }

            @Override
            public String getCaptionsCategory() {
                return null;
            }

            @Override
            public void include( Value value ) {
                try {                    
                    Document document = application.load( 
                            value.documentLinkValue() );
                    setChartDocument( document );
                    portlet.setChartDocument( document );
                }
                catch ( DataNotFoundException ex ) {
                }
            }

            @Override
            public void include( ValueList values ) {
                // Each value is included in turn, so the last chart in the list ends up shown.
                for ( Value value : values ) {
                    include( value );
                }
            }       
        } );
    }

}
