/*
 * Builds an editing form for a chart document whose output comes from a JavaScript file named
 * Chart_<script>.js in the scripts directory. The no-argument instance acts as a
 * DefaultViewCreator, and createView builds the instances that display a chart. install copies
 * chartDocument values into the inherited working document and lays out the toolbar, name and
 * script chooser. Once the script file exists, it adds input data, start and end, script-defined
 * parameters and sorting. Script parts run through performScript with this view bound as
 * "scriptChartView" and read the chart back through getStart, getEnd, getInputData,
 * getParameterData and sort. Toolbar actions copy the form back with applyData and then rebuild it
 * with install.
 */
package de.norvovex.views.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;
import de.norvovex.views.ActionListener_ChartBase;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;

public class ScriptChartView extends BasicView implements DefaultViewCreator
{
  /**
   * The stored chart. The inherited document is only the on-screen working copy, and its values
   * reach this document only through applyData or the SetScript action.
   */
  private Document chartDocument;

  
  /**
   * Holds no chart document; it only serves as the creator that createView uses to make displaying
   * instances.
   */
  public ScriptChartView()
  {
    super( null );

  }
  
  
  /**
   * Creates a new detail view and initializes it with
   * the given document.
   *
   * @param chartDocument The document to display
   */
  
  private ScriptChartView( Application application, Document chartDocument )
  {
    super( application );
    this.chartDocument = chartDocument;
    getDocument( true );
    // The form is built before the action listener is attached.
    install();
    setActionListener();
  }
  
  
  /**
   * Rebuilds the whole form from chartDocument each time it is called. The working document and
   * all components are cleared first, so any form edit not yet copied back by applyData is
   * replaced. Layout uses a grid cursor, with x as the column and y as the row; section headers
   * span 10 columns, and a double y++ leaves an empty row before each header.
   */
  private void install()
  {
    try
    {
      document.clear();
      clear();

      String scriptname = chartDocument.stringValue( "Script" );
      String name = chartDocument.stringValue( "Name" );
    
      setCaption( application.getCaption( "ScriptChart", "ScriptChart" ) + " " + name );
    
      // Each toolbar button takes the next column, so the buttons sit in columns 0 to 4 when
      // Delete is shown and 0 to 3 otherwise.
      int x = 0, y = 0;
    
      addTable( "Toolbar", new Geometry( 10, 1, x, y ) ).
        setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
      addButton( new Geometry( 1, 1, x++, y ), "", "new_b1_lightgray_22.gif",
        application.getCaption( "ScriptChart", "New" ), "actionEvent:New", "Toolbar" ).
          setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
      addButton( new Geometry( 1, 1, x++, y ), "", "save.gif",
        application.getCaption( "ScriptChart", "Save" ), "actionEvent:Save", "Toolbar" ).
          setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
      // Delete is offered only when the chart's state is not 0, the same condition that locks the
      // name field below.
      if (chartDocument.getState() != 0)
      {
        addButton( new Geometry( 1, 1, x++, y ), "", "delete_b1_lightgray_22.gif",
          application.getCaption( "ScriptChart", "Delete" ), "actionEvent:Delete", "Toolbar" ).
            setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
      }
      addButton( new Geometry( 1, 1, x++, y ), "", "to_clipboard_b1_lightgray_22.gif",
        application.getCaption( "ScriptChart", "To Clipboard" ), "actionEvent:ToClipboard", "Toolbar" ).
          setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
      addButton( new Geometry( 1, 1, x++, y ), "", "perform_b1_green_22.gif",
        application.getCaption( "ScriptChart", "Perform" ), "actionEvent:Perform", "Toolbar" ).
          setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
      y++;
      
      y++;
      x = 0;
      addLabel( new Geometry( 10, 1, x, y ),
        application.getCaption( "ScriptChart", "Header Name" ) ).
          setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
      
      y++;
      x = 0;
      addLabel( new Geometry( 1, 1, x, y ),
        application.getCaption( "ScriptChart", "Name" ) );
      x++;
      document.addValue( "Name", new Value( name ), false );
      // The name can be edited only while the state is 0, and applyData writes it back only in
      // that state.
      if (chartDocument.getState() != 0)
        document.setProperty( "Name", "Enabled", new Value( false ) );
      addField( new Geometry( 1, 1, x, y ), "Name" );
    
      y++;
      y++;
      x = 0;
      addLabel( new Geometry( 10, 1, x, y ),
        application.getCaption( "ScriptChart", "Header Script" ) ).
          setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
      y++;
      x = 0;
      addLabel( new Geometry( 1, 1, x, y ),
        application.getCaption( "ScriptChart", "Script" ) );
      x++;

      // Refills ScriptChart_AvailableScripts before the Script field that takes its choices from
      // that collection is added.
      findScripts();
    
      document.addValue( "Script", new Value( scriptname ), false );
      document.setProperty( "Script", "Collection", new Value( "ScriptChart_AvailableScripts" ) );
      document.setProperty( "Script", "CaptionsCategory", new Value( "ScriptChart" ) );
      addField( new Geometry( 1, 1, x, y ), "Script" );
      x++;
      addButton( new Geometry( 1, 1, x, y ), "", "ok_b1_green_22.gif",
        application.getCaption( "ScriptChart", "Use Script" ), "actionEvent:SetScript" );
      x++;
    
      // The rest of the form is built only when a script is chosen and its file exists; otherwise
      // the form ends after the script chooser. createTemplate runs before getDocumentTypes, and
      // both run before the DocumentType field that lists ScriptChart_DocumentTypes.
      if (scriptname != null &&
          new File( getScriptFileName( scriptname ) ).exists())
      {
        performScriptPart( scriptname, "createTemplate" );  
        performScriptPart( scriptname, "getDocumentTypes" );
        document.addValue( "Freetext", new Value( Value.TYPE_STRING ), false );
        document.addValue( "DocumentType", new Value( Value.TYPE_STRING ), false );
        document.setProperty( "DocumentType", "Collection", new Value( "ScriptChart_DocumentTypes" ) );
        document.setProperty( "DocumentType", "CaptionsCategory", new Value( "Document" ) );
    
        y++;
        y++;
        x = 0;
        addLabel( new Geometry( 10, 1, x, y ),
          application.getCaption( "ScriptChart", "Header Inputdata" ) ).
            setBackgroundColor( application.getSystemProperty( "Shaded1" ) );

        y++;
        x = 0;
        addLabel( new Geometry( 1, 1, x, y ),
          application.getCaption( "Document", "Freetext" ) );
        x++;
        addField( new Geometry( 1, 1, x, y ), "Freetext" );    
        x++;
        addLabel( new Geometry( 1, 1, x, y ),
          application.getCaption( "Document", "DocumentType" ) );
        x++;
        addField( new Geometry( 1, 1, x, y ), "DocumentType" );
        x++;
        addButton( new Geometry( 1, 1, x, y ), "", "find.gif",
          application.getCaption( "ScriptChart", "Find" ), "actionEvent:Search" );
          
        // The Inputdata field holds the chart's linked documents. Its presence is what applyData
        // checks before copying anything beyond the name.
        document.addValue( "Inputdata", new Value( new ValueListImpl( chartDocument.collectionValue( "Inputdata" ) ) ), false );
        y++;
        x = 0;
        addLabel( new Geometry( 1, 1, x, y ),
          application.getCaption( "Document", "Inputdata" ) );
        x++;
        addField( new Geometry( 1, 1, x, y ), "Inputdata" );
    
        y++;
        y++;
        x = 0;
        addLabel( new Geometry( 10, 1, x, y ),
          application.getCaption( "ScriptChart", "Header Parameters" ) ).
            setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
     
        document.addValue( "Start", chartDocument.getValue( "Start" ), false );
        y++;
        x = 0;
        addLabel( new Geometry( 1, 1, x, y ),
          application.getCaption( "Document", "Start" ) );
        x++;
        addField( new Geometry( 1, 1, x, y ), "Start" );
        document.addValue( "End", chartDocument.getValue( "End" ), false );
        y++;
        x = 0;
        addLabel( new Geometry( 1, 1, x, y ),
          application.getCaption( "Document", "End" ) );
        x++;
        addField( new Geometry( 1, 1, x, y ), "End" );
    
        y++;
        // getParameters runs just before ScriptChart_Parameters is read, and one field is built
        // for each name in it. For example, "Status" gives field "Parameter_Status", with choices
        // from "ScriptChart_Parameters_Status", captions from "Value.Status", and its values
        // prefilled from getParameterData("Status").
        performScriptPart( scriptname, "getParameters" );
        ValueList parameters =
          application.getCollectionManager().getCollection( "ScriptChart_Parameters" );
        for (int i = 0; i < parameters.size(); i++)
        {
          y++;
          x = 0;
          String parameter = parameters.get( i ).stringValue();
          document.addValue( "Parameter_" + parameter, new Value( getParameterData( parameter ) ), false );
          document.setProperty( "Parameter_" + parameter, "Collection", new Value( "ScriptChart_Parameters_" + parameter ) );
          document.setProperty( "Parameter_" + parameter, "CaptionsCategory", new Value( "Value." + parameter ) );
          addLabel( new Geometry( 1, 1, x, y ), application.getCaption( "DocumentType", parameter ) );
          x++;
          addField( new Geometry( 1, 1, x, y ), "Parameter_" + parameter );
        }

        y++;
        y++;
        x = 0;
        addLabel( new Geometry( 10, 1, x, y ),
          application.getCaption( "ScriptChart", "Header Sorting" ) ).
            setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
        y++;
        // getSorting runs before the Sorting field, which takes its choices from
        // ScriptChart_Sorting.
        performScriptPart( scriptname, "getSorting" );
        document.addValue( "Sorting", new Value( new ValueListImpl( chartDocument.collectionValue( "Sorting" ) ) ), false );
        y++;
        x = 0;
        addLabel( new Geometry( 1, 1, x, y ),
          application.getCaption( "ScriptChart", "Sorting" ) );
        x++;
        addField( new Geometry( 1, 1, x, y ), "Sorting" );
        document.setProperty( "Sorting", "Collection", new Value( "ScriptChart_Sorting" ) );
        document.setProperty( "Sorting", "CaptionsCategory", new Value( "ScriptChart" ) );

      }
    }
    catch (DuplicateValueException ex)
    {
    }

    // A DuplicateValueException from addValue ends the build early without a message. The
    // components added up to that point stay, and the form is still redisplayed.
    redisplay();
  }

    
  public Document createDocument( String type )
  {
    return application.createDocument( type );
  }

  
  /**
   * Binds the document to the current datastore. If the application has no template for its type,
   * it registers one under "Default": the document's own template, or else one built from the
   * document. It also adds the type to ExcludeFromSearch. Any exception is logged and not
   * rethrown.
   */
  public void setTemplate( Document document )
  {
    document.setDatastore( application.getCurrentDatastore() );

    try
    {
      if (!application.hasTemplate( document.getType() ))
      {
        DocumentTemplate template = document.getTemplate();
        if (template == null)
          template = new DocumentBasedTemplate( document, document.getDatastore().getName(), false );
        Templates.addSessionTemplate( application, "Default", template );
        application.getCollectionManager().getCollection( "ExcludeFromSearch" ).
          add( new Value( document.getType() ) );
      }
    }
    catch (Exception ex2)
    {
      application.log( ex2 );
    }
  }

  
  public View createView( Application application, Document document )
  {
    // Uses the application passed in, not this instance's.
    return new ScriptChartView( application, document );
  }


  /**
   * Parameters entries are stored as "name=value" strings, and this method returns the values for
   * one name. With "Status=open", "Status=closed" and "Owner=x", asking for "Status" returns open
   * and closed. The "=" in the prefix keeps "Stat" from matching "Status=open". If nothing
   * matches, the result is an empty list.
   */
  public ValueList getParameterData( String parameter )
  {
    ValueList allParameters =
     chartDocument.collectionValue( "Parameters" );
    ValueList parameters =
      new ValueListImpl( application );

    for (int i = 0; i < allParameters.size(); i++)
    {
      String parameterData = allParameters.get( i ).stringValue();
      if (parameterData.startsWith( parameter + "=" ))
        parameters.add( new Value( parameterData.substring( parameter.length() + 1 ) ) );
    }

    return parameters;
  }
  
  
  /**
   * Runs the named part of Chart_<script>.js with this view available to it as "scriptChartView".
   * Failures are only logged, so any collection the part would fill keeps its earlier content.
   */
  private void performScriptPart( String script, String part )
  {
    try
    {  
      application.performScript( "javascript:Chart_" + script + ".js#" + part, "scriptChartView", this );
    }
    catch (Exception ex)
    {
      application.log( ex );
    }
  }
  
  
  /**
   * Lists the scripts directory and keeps file names of the form Chart_<name>.js, storing only
   * <name>: "Chart_Sales.js" becomes "Sales", because substring(6) drops "Chart_" and length minus
   * 3 drops ".js". The collection is cleared first. If the directory cannot be listed, the
   * collection stays empty and an error dialog is shown.
   */
  private void findScripts()
  {
    ValueList scripts = application.getCollectionManager().getCollection( "ScriptChart_AvailableScripts" );
    scripts.clear();
    
    String directory = Fullname.fullname( "./scripts" ) + "/";
      
    String[] file = new File( directory ).list();
    if (file == null)
    {
      showDialog( new ViewDialog( (byte)2,
        application.getCaption( "ProjectCreator", "unable to find import directory" ), null ) );
      return;
    }
    for (int i = 0; i < file.length; i++)
    {
      if (!file[ i ].startsWith( "Chart_" ))
        continue;
      if (!file[ i ].endsWith( ".js" ))
        continue;
      scripts.add( new Value( file[ i ].substring( 6, file[ i ].length() - 3 ) ) );
     }
  }
  
  
  private String getScriptFileName( String script )
  {
    // This path is checked for existence in install and in Perform before any script part runs.
    return Fullname.fullname( "scripts/Chart_"+ script + ".js" );
  }

  public DateTime getStart()
  {
    return chartDocument.dateTimeValue( "Start" );
  }
  
  public DateTime getEnd()
  {
    return chartDocument.dateTimeValue( "End" );
  }

  /**
   * Groups the Inputdata links by document type. Links A (Task), B (Project) and C (Task) give
   * {Task: [A, C], Project: [B]}, and each list keeps the Inputdata order.
   */
  public Hashtable getInputData()
  {
    Hashtable inputData = new Hashtable();
    
    ValueList data = chartDocument.collectionValue( "Inputdata" );
    
    for (int i = 0; i < data.size(); i++)
    {
      DocumentLink link = data.get( i ).documentLinkValue();
      String type = link.getType();
      ValueList documents = (ValueList)inputData.get( type );
      if (documents == null)
      {
        documents = new ValueListImpl( application );
        inputData.put( type, documents );
      }
      
      documents.add( new Value( link ) );
    }
    
    return inputData;
  }


  /**
   * Copies form values back to chartDocument. The name is copied only in state 0. If the form has
   * no Inputdata field, because install stopped at the script chooser, nothing else is copied. The
   * Parameters list is cleared and rebuilt from every Parameter_ field.
   */
  protected void applyData()
  {
    if (chartDocument.getState() == 0)
      chartDocument.setValue( "Name", document.getValue( "Name" ) );
    if (!document.hasValue( "Inputdata" ))
      return;
    chartDocument.setValue( "Inputdata", document.collectionValue( "Inputdata" ) );
    chartDocument.setValue( "Sorting", document.collectionValue( "Sorting" ) );
    ValueList parameters = chartDocument.collectionValue( "Parameters" );
    parameters.clear();
    chartDocument.setValue( "Start", document.getValue( "Start" ) );
    chartDocument.setValue( "End", document.getValue( "End" ) );
    
    for (int i = 0; i < document.size(); i++)
    {
      String name = document.getName( i );
      if (name.startsWith( "Parameter_" ))
      {
        // 10 is the length of "Parameter_". A field "Parameter_Status" holding open and closed
        // adds "Status=open" and "Status=closed", the format that getParameterData reads back.
        String thisParameter = name.substring( 10 );
 
        ValueList values = document.collectionValue( i );
        for (int j = 0; j < values.size(); j++)
          parameters.add( new Value( thisParameter + "=" + values.get( j ).stringValue() ) );
      }
    }
  }


  private void setActionListener()
  {
    setActionListener( new ExtendedActionListener()
    {
      public void actionPerformed( ActionEvent e ) throws Exception
      {
        if (e.getActionCommand().equals( "SetScript" ))
        {
          // Only the chosen script is copied to chartDocument, and install then rebuilds every
          // other field from chartDocument.
          chartDocument.setValue( "Script", document.stringValue( "Script" ) );
          install();
        }
        else if (e.getActionCommand().equals( "Perform" ))
        {
          // The form is applied and rebuilt before the check, so allowPerformChart sees the
          // current values. The script's perform part runs only if its file still exists.
          applyData();
          install();
          
          if (!allowPerformChart())
          {
            application.getCurrentView().showDialog( new ViewDialog( (byte)2,
              application.getCaption( "Error", "At least one parameter has to be set before performing a chart!" ), null ) );
            return;
          }

          String script = chartDocument.stringValue( "Script" );
          if (script != null &&
              new File( getScriptFileName( script ) ).exists())
            performScriptPart( script, "perform" );
        }
        else if (e.getActionCommand().equals( "Search" ))
        {
          // The DocumentType check runs only when the event has a source view. The AddDocuments
          // event is then handed to ActionListener_ChartBase with the current view as its source,
          // and afterwards the form is applied and rebuilt.
          View view = (View)e.getSource(); 
          if (view != null)
          {
            Document doc = view.getDocument();
            if (doc.getValue( "DocumentType" ).isNull())
            {
              application.getCurrentView().showDialog( new ViewDialog( (byte)2,
                application.getCaption( "Error", "Document type has to be set before performing search" ), null ) );
              return;
            }
          }
          
          ActionEvent e2 = new ActionEvent( application.getCurrentView(), 0, "AddDocuments" );
          new ActionListener_ChartBase().actionPerformed( e2 );
          applyData();
          install();
        }
        else if (e.getActionCommand().equals( "Save" ))
        {
          applyData();
          // install runs after saving so that the state-dependent parts, such as the Delete button
          // and the name lock, are recomputed.
          chartDocument.save( false );
          install();
        }
        else if (e.getActionCommand().equals( "ToClipboard" ))
        {
          application.getPersonalClipboard().addAndSave( chartDocument );
        }
        else if (e.getActionCommand().equals( "Delete" ))
        {
          // Asks for confirmation first. The two buttons fire Delete_Yes or Delete_No, and only
          // Delete_Yes is handled here.
          String[] modelActions = new String[ 2 ];
          modelActions[ 0 ] = "actionEvent:Delete_Yes";
          modelActions[ 1 ] = "actionEvent:Delete_No";

          String[] keys = ViewDialog.yesNoCaptions( application );

          showDialog(
            new ViewDialog( (byte)4,
              application.getCaption( "Question", "REALLY_DELETE" ),
              null,
              modelActions, keys ) );
        }
        else if (e.getActionCommand().equals( "Delete_Yes" ))
        {
          chartDocument.delete( ArchiveManagerContainer.DEFAULT );
          applyData();
          install();
        }
        else if (e.getActionCommand().equals( "New" ))
        {
          applyData();
          install();
          // Opens a new DocumentImpl built from chartDocument in its own view, after the current
          // form has been applied.
          application.showDocument( new DocumentImpl( chartDocument, true, true ) );
        }
      }
    } );
  }


  /**
   * The check applies only when the Projectile customization has RequireChartParameter set to
   * true; in every other case the method returns true. Otherwise it returns true as soon as
   * Inputdata is non-empty, Start or End is set, or any script parameter has a stored value.
   * getParameters runs again so that ScriptChart_Parameters is current. The method returns false
   * only when all of these are empty.
   */
  private boolean allowPerformChart()
  {
    Projectile projectile = application.getComponentOfType( Projectile.class );
    Document config = projectile.getCustomization( "Projectile" );
    if ( config != null && config.hasValue( "RequireChartParameter" ) && config.booleanValue( "RequireChartParameter" ) )
    {
      if (chartDocument.collectionValue( "Inputdata" ).size() > 0)
        return true;
      if (!chartDocument.getValue( "Start" ).isNull())
        return true;
      if (!chartDocument.getValue( "End" ).isNull())
        return true;
      
	  String script = chartDocument.stringValue( "Script" );
      performScriptPart( script, "getParameters" );
      ValueList parameters =
        application.getCollectionManager().getCollection( "ScriptChart_Parameters" );
      for (int i = 0; i < parameters.size(); i++)
      {
        String parameter = parameters.get( i ).stringValue();
        if (getParameterData( parameter ).size() > 0)
          return true;
      }
      
      return false;
    }
    return true;
  }


  /**
   * Adds each Sorting entry, in stored order, to one Sorting with the flag true. It then sorts the
   * result's Entries with the comparator built from it.
   */
  public void sort( Document result )
  {
    Sorting sorting = new Sorting( application );
    ValueList sortingOrder = chartDocument.collectionValue( "Sorting" );
    
    for (int i = 0; i < sortingOrder.size(); i++)
      sorting.sort( sortingOrder.get( i ).stringValue(), true );
    result.collectionValue( "Entries" ).sort( sorting.getComparator( application ) );
  }
}
