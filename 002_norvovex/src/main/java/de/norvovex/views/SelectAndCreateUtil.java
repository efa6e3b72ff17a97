/*
 * Configures the "Entries" list of a collection document as a read-only pick-and-confirm list and
 * shows it in a view whose layout is loaded from a view file. Every list property is set on the
 * document before the view is created, so the view is built with them in place. Caller-supplied
 * list properties are applied after the defaults and so override them. All entries start selected,
 * and the confirm button fires the given action.
 */
package de.norvovex.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.ButtonComponent;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class SelectAndCreateUtil
{
  public static void show( Application application, String action,
                           CollectionDocument selection,
                           Map listFieldProperties )
  {
    // The same action name is stored on the list and is also bound to the confirm button further
    // down.
    selection.setProperty( "Entries", "Action_IncludeJobs", new Value( action ) );
    selection.setProperty( "Entries", "ShowQuickSearch", new Value( false ) );
    selection.setProperty( "Entries", "ShowListTag", new Value( true ) );
    selection.setProperty( "Entries", "ShowPaste", new Value( false ) );
    selection.setProperty( "Entries", "ShowFind", new Value( false ) );
    selection.setProperty( "Entries", "ShowNew", new Value( false ) );
    // The height, important, full-width and forced read-only list settings are applied only under
    // the gui5 interface; other interfaces keep their defaults.
    if (application.gui5())
    {
      selection.setProperty( "_Height", 30 );
      selection.setProperty( "Entries", "ImportantList", true );
      selection.setProperty( "Entries", "FullWidth", true );
      selection.setProperty( "Entries", FieldProperty.ForceReadOnlyList, true );
    }
    selection.setProperty( "DefaultView", new Value( "rav:SelectAndInclude.rav" ) );
    
    // Map entries go onto "Entries" after the defaults above, so a key such as "ShowNew" here
    // replaces the earlier value. Keys must be Strings and values Value objects, or the casts
    // throw ClassCastException. A null map skips this step.
    if (listFieldProperties != null)
    {
      Iterator i = listFieldProperties.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        String propertyName = (String)entry.getKey();
        Value propertyValue = (Value)entry.getValue();
        selection.setProperty( "Entries", propertyName, propertyValue );
      }
    }

    try
    {
      // Every entry is marked as selected before the view is built, so confirming without any
      // change acts on the whole list.
      selection.collectionValue( "Entries" ).selectAll( true );
      
      View view = application.createDocumentView( selection );

      try
      {
        // An unreadable layout file is only logged, and the method carries on with the view as
        // created.
        RapidView rv = new RapidView( application, 
                             application.fullname( "config/views/SelectAndCreate.rav" ) );
        rv.install( view );
      }
      catch (IOException ex)
      {
        application.log( ex );
      }
      
      ButtonComponent button =
        (ButtonComponent)view.get( "bConfirm" );
      button.setOnAction( action );

      view.reloadColumnConfiguration( null, "Entries" );
      
      application.show( view );
    }
    catch (ApplicationException ex)
    {
      // An ApplicationException from any step in the block is shown to the user instead of the
      // view.
      application.show( ex );
    }
  }
}
