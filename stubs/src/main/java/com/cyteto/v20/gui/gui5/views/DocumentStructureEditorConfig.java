// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.views.DocumentStructureEditorConfig (the
// renderer is not rebuilt here): what a structure editor of the web GUI shows and lets the user do: the
// document types, columns, captions, what may be edited, created or removed, and the view of an entry.
// Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Comparator;
import java.util.List;

public interface DocumentStructureEditorConfig {

   String getUserPrefPrefix();

   String getStateId( String viewConfig );

   String getIcon();

   List<String> getDocumentTypes();

   /** The fields shown as columns, in order. */
   java.util.Collection<String> getColumnNames();

   List<String> getCreateableDocumentTypes();

   SimpleColumnConfig getColumnConfig( Application application, boolean editable );

   CollectionDocument getViewConfigs( Application application );

   LocalizeableObject getCaption( String column );

   boolean isEditable( Document document );

   boolean isEditable( Document row, String column );

   boolean isRemovable( Gui5EnabledView view );

   Comparator<Value> getComparator();

   Gui5StandardView createView( Document document );

}
