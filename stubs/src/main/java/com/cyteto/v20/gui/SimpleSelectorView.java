// Stand-in for com.cyteto.v20.gui.SimpleSelectorView of the platform GUI (renderer not rebuilt here): a view
// that lists a collection for the user to select from and hands the OK and cancel commands to its listener;
// the listener reads the selected entries from getCollection(). Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.ValueList;

public class SimpleSelectorView extends com.cyteto.v20.gui.View {

   private final ValueList collection;
   private final String okCommand;
   private final String cancelCommand;

   public SimpleSelectorView( Application application, ValueList collection, String caption,
      ExtendedActionListener actionListener ) {
      this( application, collection, caption, actionListener, "OK", "Cancel", null );
   }

   public SimpleSelectorView( Application application, ValueList collection, String caption,
      ExtendedActionListener actionListener, String okCommand, String cancelCommand, String name ) {
      super( application );
      this.collection = collection == null ? new ValueList() : collection;
      this.okCommand = okCommand;
      this.cancelCommand = cancelCommand;
      setCaption( caption );
      setName( name );
      setActionListener( actionListener );
   }

   public ValueList getCollection() {
      return collection;
   }

}
