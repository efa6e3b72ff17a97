// Stand-in for com.cyteto.v20.gui.SimpleInputDialog of the platform GUI (renderer not rebuilt here): a dialog
// that shows a caption over the fields of a data document and hands the user's answer ("OK", "Cancel") to its
// listener. Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;

public class SimpleInputDialog extends com.cyteto.v20.gui.View {

   public SimpleInputDialog( String caption, Document data, ExtendedActionListener actionListener ) {
      this( caption, data, actionListener, null );
   }

   public SimpleInputDialog( String caption, Document data, ExtendedActionListener actionListener, String name ) {
      this( caption, data, actionListener, name, null );
   }

   /** With a suffix, the dialog's name is the name followed by the suffix. */
   public SimpleInputDialog( String caption, Document data, ExtendedActionListener actionListener, String name,
      String suffix ) {
      super( data );
      setCaption( caption );
      setName( name == null || suffix == null ? name : name + suffix );
      setActionListener( actionListener );
   }

}
