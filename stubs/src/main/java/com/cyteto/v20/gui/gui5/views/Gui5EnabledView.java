// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.views.Gui5EnabledView (the renderer is not
// rebuilt here): a view the web GUI can show: its reference, document and fields with their options.
// Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.locale.LocalizeableObject;

public interface Gui5EnabledView {

   Gui5Ref getRef();

   Application getApplication();

   Document getDocument();

   void setDocument( Document document );

   ViewComponent get( String name );

   boolean hasField( String name );

   Value getFieldValue( String name );

   void setFieldValue( String name, Value value );

   LocalizeableObject getDisplayValue( String name );

   boolean isFieldEnabled( String name );

   boolean hasOptions( String name );

   ValueList getOptions( String name );

   DropDownOptions getDropDownOptions( String name );

}
