/*
 * Builds a chart-parameter form from the OccupationSkillLevelRelation.rav layout. The form has a
 * named chart period that fills Start and End, a multi-select of OccupationSkillLevel documents
 * and an AND/OR switch. The action listener handles period confirmation, Confirm and Cancel.
 * Confirm checks the dates, calls getEmployees to query Employee documents linked to the chosen
 * levels, and passes the employees and the period to OccupationSkillLevelRelationChart through an
 * EmployeeChart document. getOccupationSkillLevels separately queries the skill levels that belong
 * to a document's occupation or its sub-occupations.
 */
package de.norvovex.modules.occupationSkillLevelRelation;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.OccupationSkillLevelRelationChart;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.document.OccupationDocument;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * shows the parameters for the OccupationSkillLevelRelation chart
 * 
 */
public class OccupationSkillLevelRelationView extends View
{
  /**
   * Caption, icon and spacing are set before setup builds the whole form, so a failed layout load
   * surfaces from this constructor as a RuntimeException.
   */
  public OccupationSkillLevelRelationView( Application application )
  {
    super( application );
    setCaption( new LocalizedString( "Document", "OccupationSkillLevelRelation" ) );
    setIcon( "hammer" );
    setComponentSpacing( 2 );
    setup();
  }

  /**
   * setup, create all content
   */
  private void setup()
  {
    Document data = getDocument();
    // The view's document is emptied before the layout is installed, so every field added below
    // starts without a value.
    data.clear();

    try
    {
      // The RapidView reads the layout file and installs its components into this view; an
      // IOException is logged and rethrown unchecked, so a view without its layout is not
      // constructed.
      RapidView rapidView = new RapidView( application,
                                           this,
                                           "OccupationSkillLevelRelation.rav" );
      rapidView.install( this );
    }
    catch( IOException ex )
    {
      application.log( ex );
      throw new RuntimeException( "Cannot load rav file: "
                                  + "OccupationSkillLevelRelation.rav"
                                  + ". Reason: " + ex.getMessage() );
    }


    // DateTable and ParameterTable are defined by the installed layout, so they can only be looked
    // up after install.
    getTable( "DateTable" );
    getTable( "DateTable" ).setComponentSpacing( 5 );

    getTable( "ParameterTable" );
    getTable( "ParameterTable" ).setComponentSpacing( 5 );

    // DateTable

    try
    {
      // ChartPeriod offers the names from the ChartPeriods collection; confirming a choice raises
      // OnConfirmChartPeriod, which fills Start and End below.
      data.addValue( "ChartPeriod", new Value( "" ), false );
      data.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
      data.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:OnConfirmChartPeriod" ) );
      data.setProperty( "ChartPeriod", "Caption", new Value( "ChartPeriod" ) );
      data.addValue( "Start", new Value( Value.TYPE_DATE ), false );
      data.addValue( "End", new Value( Value.TYPE_DATE ), false );
      
      // ParameterTable

      data.addValue( "OccupationSkillLevels", new Value( (byte) 7), false );
      // Picks are limited to OccupationSkillLevel documents, and getEmployees reads the selection
      // back with collectionValue; the new, cut, invert, print, report and navigator actions are
      // hidden while the list tag is shown.
      data.setProperty( "OccupationSkillLevels", "AllowedDocumentType", "OccupationSkillLevel" );
      data.setProperty( "OccupationSkillLevels", "Query", new Value( "idql:OccupationSkillLevel" ) );
      data.setProperty( "OccupationSkillLevels", "ShowNew", new Value( false ) );
      data.setProperty( "OccupationSkillLevels", "ShowCut", new Value( false ) );
      data.setProperty( "OccupationSkillLevels", "ShowInvert", new Value( false ) );
      data.setProperty( "OccupationSkillLevels", "ShowPrint", new Value( false ) );
      data.setProperty( "OccupationSkillLevels", "ShowReport", new Value( false ) );
      data.setProperty( "OccupationSkillLevels", "ShowNavigator", new Value( false ) );
      data.setProperty( "OccupationSkillLevels", "ShowListTag", new Value( true ) );
      // getEmployees reads this value as a boolean: true joins the level conditions with AND, and
      // otherwise they are joined with OR.
      data.addValue( "OccupationSkillLevelAndOperator", new Value( (byte) 3 ), false );
    }
    catch( DuplicateValueException ex )
    {
      application.log( ex );
    }

    setActionListener( new ExtendedActionListener()
    {
      @Override
      public void actionPerformed( ActionEvent actionEvent )
             throws Exception
      {
        Document document = getDocument();
        View view = (View) actionEvent.getSource();
        String action = actionEvent.getActionCommand();
        // The period name is turned into a TimePeriod and its bounds are copied into Start and
        // End. With no name the dates are kept, and the view is redisplayed either way.
        if( action.equals( "OnConfirmChartPeriod" ) )
        {
          String periodName =
            document.stringValue( "ChartPeriod" );
          if( periodName != null )
          {
            TimePeriod period = DateUtils.createPeriod( periodName );
            document.setValue( "Start",  period.getStart() );
            document.setValue( "End",  period.getEnd() );
          }
          view.redisplay();
        }
        // The action names are checked by separate ifs, and only one of them can match a given
        // command.
        if( action.equals( "Confirm" ) )
        {
          confirm( actionEvent, view );
        }
        if( action.equals( "Cancel" ) )
        {
          cancel( actionEvent, view );
        }
      }
    } );
  }
  
  /**
   * Builds an Employee query without access control from the selected skill levels and returns the
   * matching employees as a ValueList.
   */
  public ValueList getEmployees( Document document, DateTime start, DateTime end )
  {
    ValueList occupationSkillLevels = new ValueListImpl();
    
    // A missing or null selection leaves the empty list in place.
    if( document.hasValue( "OccupationSkillLevels" ) &&
        J.notNull( document.getValue( "OccupationSkillLevels" ) ) )
    {
      occupationSkillLevels = document.collectionValue( "OccupationSkillLevels" );
    }
    
    ValueList employees = new ValueList();
    
    // Get related employees for occupationSkillLevels
    Query employeeQuery = new Query();
    employeeQuery.setAccessControl( false );
    employeeQuery.setDocumentType( "Employee" );
    
    QueryExpression[] occupationSkillLevelExp = 
      new QueryExpression[occupationSkillLevels.size()];
    
    // Each selected level gets one expression that tests the employee's OccupationSkillLevels
    // field against that level's document link.
    for( int i = 0; i < occupationSkillLevels.size(); i++ )
    {
      occupationSkillLevelExp[i] =
        new QueryExpression( "OccupationSkillLevels",
                             (byte) 8,
                             new Value( occupationSkillLevels.get( i ).documentLinkValue() ) );  
    }
    
    // With no levels selected, no query is performed and an empty list is returned. For example,
    // with levels L1 and L2 and the AND flag set, only employees linked to both levels match; with
    // the flag unset, employees linked to either level match.
    if( occupationSkillLevels.size() > 0 )
    {
      if( document.hasValue( "OccupationSkillLevelAndOperator" ) &&
          document.booleanValue( "OccupationSkillLevelAndOperator" ) )
      {
        employeeQuery.add( Query.and( occupationSkillLevelExp ) );
        employees = application.perform( employeeQuery ).getCollection();
      } 
      else
      {
        employeeQuery.add( Query.or( occupationSkillLevelExp ) );
        employees = application.perform( employeeQuery ).getCollection();
      }
    }
    
    return employees;
  }

  /**
   * opens the chart
   * 
   * @param actionEvent the actionEvent
   * @param view the view
   */
  public void confirm( ActionEvent actionEvent, View view )
  {
    // Start and End are read only when they are non-null. Both must be present and End must not
    // precede Start; otherwise an error dialog is shown and no chart is built.
    Document document = view.getDocument();
    DateTime start = null;
    if( !document.getValue( "Start" ).isNull() )
    {
      start = document.dateValue( "Start" );
    }
    DateTime end = null;
    if( !document.getValue( "End" ).isNull() )
    {
      end = document.dateValue( "End" );
    }
    
    if( start == null || end == null )
    {
      String message = application.getCaption( "Chart", "Start and End must be set" );
      view.showDialog( new ViewDialog( (byte) 2, message.toString(), null ) );
    }
    else
    {
      if( start != null && end != null &&
          end.compare( start ) < 0 )
      {
        String message = application.getCaption( "Validity", "Begin and End in wrong order" );
        view.showDialog( new ViewDialog( (byte) 2, message.toString(), null ) );
      }
      else
      {
        // Get related Employees
        ValueList employees = getEmployees( document, start, end );
        
        // The EmployeeChart document carries the chart action name, the employee list under
        // Inputdata and the period, and the chart is drawn from it with this view passed to
        // doChart.
        Document parameters = application.createDocument( "EmployeeChart" );
        parameters.setValue( "ChartAction",
                            "PerformOccupationSkillLevelRelation" );
        parameters.collectionValue( "Inputdata" ).add( employees, false );
        parameters.setValue( "Start", start );
        parameters.setValue( "End", end );
        AbstractReportBasedChart chart =
          new OccupationSkillLevelRelationChart( application );
        chart.doChart( new DocumentBasedChartParameters( parameters ), this );
      }
    }
  }

  /**
   * cancels the view, closes it
   * @param actionEvent the actionEvent
   * @param view the view
   */
  public void cancel( ActionEvent actionEvent, View view )
  {
    // Closes the view that raised the event, as passed in by the listener.
    view.close();
  }
  
  /**
   * loads the occupation skill levels for the occupation of the given document
   */
  public ValueList getOccupationSkillLevels( Document document, int countRows )
  {
    // Queries OccupationSkillLevel documents without access control, filtered by the Occupation
    // linked in the given document.
    Document occupationDoc = null;
    ValueList occupationSkillLevels = new ValueListImpl();
    Query occupationSkillLevelQuery = new Query();
    occupationSkillLevelQuery.setAccessControl( false );
    occupationSkillLevelQuery.setDocumentType( "OccupationSkillLevel" );
    
    try
    {

      // If the occupation cannot be loaded, the error is only logged and occupationDoc stays null.
      // The query then runs with the document type alone and returns all OccupationSkillLevel
      // documents.
      occupationDoc = application.load( document.getValue( "Occupation" ).documentLinkValue() );
    }
    catch( DataNotFoundException e )
    {
      application.log( e );
    }
    
    if( occupationDoc != null )
    {   
      // If the occupation has a SubOccupations value that is null, levels are matched on the
      // occupation's own link together with the document's SkillLevel.
      if( occupationDoc.hasValue( "SubOccupations" ) && 
          J.isNull( occupationDoc.getValue( "SubOccupations" ) ) )
      {
        occupationSkillLevelQuery.add( Query.exp( "Occupation",
                                        "=",
                                        new Value( document.getValue( "Occupation" ) ) ) );
        occupationSkillLevelQuery.add( Query.exp( "SkillLevel",
                                        "=",
                                        new Value( document.getValue( "SkillLevel" ) ) ) );
      }
      else if( occupationDoc.hasValue( "SubOccupations" ) && 
          J.notNull( occupationDoc.getValue( "SubOccupations" ) ) )
      {
        // With sub-occupations, levels belonging to any sub-occupation or to the occupation itself
        // are joined by OR, and SkillLevel is not filtered. If the occupation has no
        // SubOccupations value at all, no filter is added.
        EntityList<OccupationDocument> occupations = new OccupationDocument( occupationDoc ).getSubOccupations();
        Collection<QueryExpression> occupationsExp = new ArrayList<QueryExpression>();
        
        for( int i = 0; i < occupations.size(); i++ )
        {
          occupationsExp.add( new QueryExpression( "Occupation",
                                                   (byte) 0, new Value( new DocumentLink( occupations.get( i ).getDocument() ) ) ) );
        }
        
        occupationsExp.add( Query.exp( "Occupation",
                                       "=",
                                       new Value( document.getValue( "Occupation" ) ) ) );
        occupationSkillLevelQuery.add( Query.or( occupationsExp ) );
      }
    }
    
    occupationSkillLevels = application.perform( occupationSkillLevelQuery ).getCollection();
    
    return occupationSkillLevels;
  }
}
