/*
 * Handles chart documents through their lifecycle. A new chart gets a default name from the
 * application's Chart caption for its type, and deleting a chart removes its result directory.
 * Changing the ChartAction field refreshes the sortable fields. Before insert, the current user's
 * name can be appended to ChartDescription.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class DefaultChartActionListener extends DefaultTemplateActionListener {

  public static final LocalizedString START_AND_END_MUST_BE_SET =
          new LocalizedString(
                  "Chart",
                  "Start and End must be set" );

  public static final LocalizedString END_DATE_MAY_NOT_BE_IN_FUTURE =
          new LocalizedString(
                  "Chart",
                  "End date may not be a future date" );


  public void afterCreate( ActionEvent actionEvent, Document document )
  {
    Application application = document.getApplication();

    // The caption is looked up under the Chart context with the document type as key, so each
    // chart type gets its own default name.
    document.setValue( "Name", new Value( application.getCaption( "Chart", document.getType() ) ) );

  }


  public void afterDelete( ActionEvent actionEvent, Document document )
  {
    // Delete chart directory
    FileUtils.rmdir( ChartResult.getChartDirectory( new DocumentBasedChartParameters( document ) ) );
  }

  public void onChange_ChartAction(
          ActionEvent actionEvent,
          Document document )
          throws BaseException
  {
    ChartUtils.updateSortableFields( document );
  }

  /**
   * If "AddEmployeeName" is true, then append the employee name to the
   * chart description
   *
   * @param document
   *
   */
  public void beforeInsert(
          ActionEvent actionEvent,
          Document document )
          throws BaseException
  {

    // append employee name if desired
    if ( document.hasValue( "ChartDescription" ) )
    {
      Application application = document.getApplication();
      Value addName = document.getProperty( "ChartDescription", "AddEmployeeName" );

      // The flag is a property of the ChartDescription field, not its value. A missing or false
      // property leaves the description unchanged, as does a missing ChartDescription field or a
      // null user.
      if ( addName != null && addName.booleanValue() )
      {
        // append employee name
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Document user = projectile.getUser();
        if ( user != null )
        {
          // Null name parts become empty strings, and a non-null description gets a separating
          // space. For example, description Sales with Name X and FirstName Y yields "Sales X Y",
          // while a null description gives "X Y".
          String name = "";
          if ( user.getValue( "Name" ).isNull() == false )
          {
            name = user.stringValue( "Name" );
          }
          String firstName = "";
          if ( user.getValue( "FirstName" ).isNull() == false )
          {
            firstName = user.stringValue( "FirstName" );
          }
          String nameCaption = "";
          if ( document.getValue( "ChartDescription" ).isNull() == false )
          {
            nameCaption = document.stringValue( "ChartDescription" ) + " ";
          }
          nameCaption += name + " " + firstName;
          document.setValue( "ChartDescription", nameCaption );
        }
      }
    }
  }
}
