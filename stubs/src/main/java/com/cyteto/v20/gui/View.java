// Stand-in for the platform's GUI view com.cyteto.v20.gui.View (the platform GUI, a renderer, is not
// rebuilt here). A view holds its document and application, its components by name, the data put on
// it, the dialog it shows and the messages it raises; the host renders it. Holds only the members the
// project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.log.gui.SimpleLogView;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class View implements Gui5EnabledView {

   /** Component types of createViewComponent. */
   public static final byte LABEL = 1;
   public static final byte BUTTON = 2;
   public static final byte FIELD = 3;
   public static final byte SUBVIEW = 4;
   public static final byte TABLE = 7;
   public static final byte HTML = 14;

   private static final AtomicLong uids = new AtomicLong();

   protected Application application;
   protected Document document;
   protected ExtendedActionListener actionListener;
   private String name;
   private String caption;
   private String icon;
   private Gui5Ref ref;
   private final Map<String, ViewComponent> components = new LinkedHashMap<String, ViewComponent>();
   private final Map<String, Object> data = new HashMap<String, Object>();
   private Object viewData;
   private ViewDialog dialog;
   private Value dialogValue;
   protected LogView logView;
   private View parentView;
   private final List<Message> messages = new ArrayList<Message>();
   private final Map<ViewCallbackType, List<ViewCallback>> callbacks =
      new HashMap<ViewCallbackType, List<ViewCallback>>();
   private DocumentValidity viewValidity;
   protected Tabs tabs;
   private String onExit;
   private String onInit;
   private String extPlugin;
   private String extPluginId;
   private String layoutId;
   private Object gui5Json;
   private Color backgroundColor;
   private int componentSpacing;
   private int redisplayCount;
   private boolean warnUnsavedData = true;
   private boolean allowRedisplay = true;
   private boolean transientView;
   private boolean closed;
   private boolean showInTimeline;
   private boolean supportGui4 = true;
   private String type;

   public View() {
   }

   /** A view of the application with an empty document of its own. */
   public View( Application application ) {
      this.application = application;
      this.document = new Document( application );
   }

   public View( Document document ) {
      this( document == null ? null : document.getApplication() );
      this.document = document;
   }

   /** A view of its own, new and empty document. */
   public View( Application application, Gui5Ref ref ) {
      this( application );
      this.ref = ref;
      this.document = new DocumentImpl( application );
   }

   /**
    * The kind of view the web GUI shows it as (e.g. "callback").
    */
   public void setType( String type ) {
      this.type = type;
   }

   public static UidRef createUidRef() {
      return new UidRef( "uid" + uids.incrementAndGet() );
   }

   public Application getApplication() {
      return application;
   }

   public Document getDocument() {
      return document;
   }

   /**
    * The definition of the field of the view's document; a property set on it is set on the
    * document's field.
    */
   public com.cyteto.v20.document.template.DocumentField getDocumentField( final String name ) {
      final Document document = getDocument();
      return new com.cyteto.v20.document.template.impl.SimpleDocumentField( name, document.getValue( name ).getType() ) {
         public void setProperty( String property, boolean value ) {
            super.setProperty( property, value );
            document.setProperty( name, property, value );
         }
      };
   }

   /**
    * The view's document; with create, a new empty one is made when the view holds none.
    */
   public Document getDocument( boolean create ) {
      if( document == null && create ) {
         document = new DocumentImpl( application );
      }
      return document;
   }

   public void setDocument( Document document ) {
      this.document = document;
   }

   public String getName() {
      return name;
   }

   public void setName( String name ) {
      this.name = name;
   }

   public String getCaption( boolean withDocument ) {
      if( withDocument && document != null && caption != null ) {
         return caption + " " + document.getType();
      }
      return caption;
   }

   public void setCaption( String caption ) {
      this.caption = caption;
   }

   public void setCaption( LocalizedString caption ) {
      this.caption = caption == null ? null : caption.toString();
   }

   public void setIcon( String icon ) {
      this.icon = icon;
   }

   public Gui5Ref getRef() {
      return ref;
   }

   public void setRef( Gui5Ref ref ) {
      this.ref = ref;
   }

   private com.cyteto.v20.application.GuiLevel guiLevel;

   /** The GUI generation the view is shown in. */
   public void setGuiLevel( com.cyteto.v20.application.GuiLevel guiLevel ) {
      this.guiLevel = guiLevel;
   }

   // ----- components

   /**
    * Creates a component of the given type (LABEL, BUTTON, FIELD, SUBVIEW, TABLE, HTML) at a place of
    * the view, added to it.
    */
   public ViewComponent createViewComponent( byte type, String name, int x, int y, int width, int height ) {
      return createViewComponent( type, name, x, y, width, height, null, null );
   }

   public ViewComponent createViewComponent( byte type, String name, int x, int y, int width, int height,
      String tab, String table ) {
      ViewComponent component;
      switch( type ) {
         case LABEL:
            component = new LabelComponent();
            break;
         case BUTTON:
            component = new ButtonComponent();
            break;
         case FIELD:
            component = new FieldComponent();
            break;
         case SUBVIEW:
            component = new SubViewComponent();
            break;
         case TABLE:
            component = new TableComponent();
            break;
         case HTML:
            component = new HtmlComponent();
            break;
         default:
            component = new ViewComponent();
      }
      component.init( this, type, name, new Location( table, x, y ), width, height, tab );
      install( component );
      return component;
   }

   public void install( ViewComponent component ) {
      components.put( component.getName(), component );
   }

   public ViewComponent get( String name ) {
      return components.get( name );
   }

   public ViewComponent getFromTab( String tab, String name ) {
      ViewComponent component = components.get( name );
      if( component == null || tab == null || tab.equals( component.getTab() ) || component.getTab() == null ) {
         return component;
      }
      return null;
   }

   public FieldComponent getFieldComponentImpl( String name ) {
      ViewComponent component = components.get( name );
      return component instanceof FieldComponent ? (FieldComponent) component : null;
   }

   public void removeComponent( ViewComponent component, String tab ) {
      components.values().remove( component );
   }

   /**
    * The installed components of that type (and table, when given).
    */
   public List<ViewComponent> getAll( byte type, String table ) {
      List<ViewComponent> all = new ArrayList<ViewComponent>();
      for( ViewComponent component : components.values() ) {
         if( ( type < 0 || component.getType() == type )
            && ( table == null || table.equals( component.getLocation().getTable() ) ) ) {
            all.add( component );
         }
      }
      return all;
   }

   public Map<Location, ViewComponent> getAllComponents( boolean visibleOnly ) {
      Map<Location, ViewComponent> all = new LinkedHashMap<Location, ViewComponent>();
      for( ViewComponent component : components.values() ) {
         if( !visibleOnly || component.getVisible() ) {
            all.put( component.getLocation(), component );
         }
      }
      return all;
   }

   public ViewComponent createViewComponent( byte type, String name, int x, int y, int width, int height,
      String table ) {
      return createViewComponent( type, name, x, y, width, height, null, table );
   }

   /**
    * Creates and installs a component of that type at the geometry's place.
    */
   public ViewComponent add( byte type, Geometry g, String table ) {
      return add( type, "Component" + components.size(), g, table );
   }

   public ViewComponent add( byte type, String name, Geometry g, String table ) {
      ViewComponent component = createViewComponent( type, name, g.getX(), g.getY(), g.getWidth(),
         g.getHeight(), null, table );
      install( component );
      return component;
   }

   /**
    * Creates and installs a component of that type at the geometry's place on the tab; without a
    * name it is named by its position.
    */
   public ViewComponent add( byte type, String name, Geometry g, String table, String tab ) {
      ViewComponent component = createViewComponent( type, name == null ? "Component" + components.size() : name,
         g.getX(), g.getY(), g.getWidth(), g.getHeight(), tab, table );
      install( component );
      return component;
   }

   /**
    * The layout of the rapid view definition file with the parts of the definitions, for the
    * listener.
    */
   public RapidView getRapidView( Object listener, String file, java.util.Set<String> definitions ) {
      try {
         return new RapidView( application, listener, file, definitions );
      }
      catch( java.io.IOException ex ) {
         throw new IllegalStateException( "Cannot read " + file, ex );
      }
   }

   /** The components of the view laid out under the name, by their names. */
   public Map<String, ViewComponent> getForName( String name ) {
      Map<String, ViewComponent> found = new LinkedHashMap<String, ViewComponent>();
      ViewComponent component = components.get( name );
      if( component != null ) {
         found.put( name, component );
      }
      return found;
   }

   public void remove( String name ) {
      components.remove( name );
   }

   public void remove( ViewComponent component ) {
      components.values().remove( component );
   }

   public void clear() {
      components.clear();
   }

   public LabelComponent addLabel( Geometry g, String caption ) {
      return addLabel( g, caption, null, null );
   }

   public LabelComponent addLabel( Geometry g, LocalizedString caption ) {
      return addLabel( g, caption == null ? null : caption.toString() );
   }

   public LabelComponent addLabel( Geometry g, LocalizedString caption, String table ) {
      return addLabel( g, caption == null ? null : caption.toString(), table );
   }

   public LabelComponent addLabel( Geometry g, String caption, String table ) {
      return addLabel( g, caption, null, table );
   }

   public LabelComponent addLabel( Geometry g, String caption, String image, String table ) {
      LabelComponent label = (LabelComponent) add( LABEL, "Label" + components.size(), g, table );
      label.setCaption( caption );
      label.setImage( image );
      return label;
   }

   public LabelComponent addLabel( Geometry g, String caption, TableComponent table ) {
      return addLabel( g, caption, null, table == null ? null : table.getName() );
   }

   public ButtonComponent addButton( Geometry g, String caption, String image, String toolTip, String onAction,
      String table ) {
      ButtonComponent button = (ButtonComponent) add( BUTTON, "Button" + components.size(), g, table );
      button.setCaption( caption );
      button.setImage( image );
      button.setToolTip( toolTip );
      button.setOnAction( onAction );
      return button;
   }

   public ButtonComponent addButton( Geometry g, String caption, String image, String toolTip, String onAction ) {
      return addButton( g, caption, image, toolTip, onAction, (String) null );
   }

   public ButtonComponent addButton( Geometry g, LocalizedString caption, String image, LocalizedString toolTip,
      String onAction, String table ) {
      return addButton( g, caption == null ? null : caption.toString(), image,
         toolTip == null ? null : toolTip.toString(), onAction, table );
   }

   public ButtonComponent addButton( Geometry g, String caption, String image, String toolTip, String onAction,
      TableComponent table ) {
      return addButton( g, caption, image, toolTip, onAction, table == null ? null : table.getName() );
   }

   public FieldComponent addField( Geometry g, String field ) {
      return addField( g, field, (String) null );
   }

   public FieldComponent addField( Geometry g, String field, TableComponent table ) {
      return addField( g, field, table == null ? null : table.getName() );
   }

   public FieldComponent addField( Geometry g, String field, String table ) {
      return (FieldComponent) add( FIELD, field, g, table );
   }

   public ViewComponent addSpace( Geometry g ) {
      return addSpace( g, (String) null );
   }

   public ViewComponent addSpace( Geometry g, String table ) {
      return add( (byte) 0, "Space" + components.size(), g, table );
   }

   public ViewComponent addSpace( Geometry g, TableComponent table ) {
      return addSpace( g, table == null ? null : table.getName() );
   }

   /**
    * Creates and installs a table of that name inside the given table.
    */
   public TableComponent addTable( String name, Geometry g, TableComponent table ) {
      return (TableComponent) add( TABLE, name, g, table == null ? null : table.getName() );
   }

   /**
    * Creates and installs a table of that name inside the given table on the tab.
    */
   public TableComponent addTable( String name, Geometry g, TableComponent table, String tab ) {
      return (TableComponent) add( TABLE, name, g, table == null ? null : table.getName(), tab );
   }

   /**
    * Installs a field component for every field of the view's document, the given number of fields
    * a row (layout and the switches are the renderer's).
    */
   public void install( byte layout, boolean readOnly, int columns, boolean tabbed ) {
      Document document = getDocument();
      for( int i = 0; document != null && i < document.size(); i++ ) {
         int perRow = Math.max( columns, 1 );
         addField( new Geometry( 1, 1, i % perRow, i / perRow ), document.getName( i ) );
      }
   }

   /**
    * Places something that draws itself (e.g. a chart renderer) in the view.
    */
   public ViewComponent addRenderable( String name, Geometry g, String table, String style, Object renderable ) {
      ViewComponent component = add( (byte) 0, name, g, table );
      component.setContent( renderable );
      return component;
   }

   public ViewComponent addContainer( Geometry g, Object content, String table ) {
      ViewComponent component = add( (byte) 0, "Container" + components.size(), g, table );
      component.setContent( content );
      return component;
   }

   /**
    * Creates and installs a table of that name that other components are placed in by its name.
    */
   public TableComponent addTable( String name, Geometry g ) {
      return (TableComponent) add( TABLE, name, g, null );
   }

   /**
    * The table of that name; created (at the view's origin) the first time it is asked for.
    */
   public TableComponent getTable( String name ) {
      ViewComponent component = components.get( name );
      return component instanceof TableComponent ? (TableComponent) component : addTable( name, new Geometry() );
   }

   public void setComponentSpacing( int spacing ) {
      this.componentSpacing = spacing;
   }

   public void setBackgroundColor( Color color ) {
      this.backgroundColor = color;
   }

   public Tabs getTabs() {
      return tabs;
   }

   public void setTabs( Tabs tabs ) {
      this.tabs = tabs;
   }

   // ----- fields of the view's document

   public boolean hasField( String name ) {
      return components.containsKey( name ) || ( document != null && document.has( name ) );
   }

   public Value getFieldValue( String name ) {
      return document == null ? new Value( Value.TYPE_STRING ) : document.getValue( name );
   }

   public void setFieldValue( String name, Value value ) {
      getDocument( true ).setValue( name, value );
   }

   /**
    * Whether the user may edit the field; a component of that name may disable it.
    */
   public boolean isFieldEnabled( String name ) {
      ViewComponent component = components.get( name );
      return !( component instanceof FieldComponent ) || ( (FieldComponent) component ).getEnabled();
   }

   /** The text shown for the field (its value, untranslated). */
   public LocalizeableObject getDisplayValue( String name ) {
      return new LocalizedString( "*", String.valueOf( getFieldValue( name ) ) );
   }

   /** The text shown for a column of a row of a list field (its value, untranslated). */
   public LocalizeableObject getDisplayValue( Document row, String column ) {
      return new LocalizedString( "*", String.valueOf( row.getValue( column ) ) );
   }

   public boolean hasOptions( String name ) {
      return getOptions( name ) != null;
   }

   /**
    * The values a field offers to choose from; the base view offers none (null).
    */
   public ValueList getOptions( String name ) {
      return null;
   }

   public DropDownOptions getDropDownOptions( String name ) {
      return hasOptions( name ) ? new DefaultDropDownOptions( this, name ) : null;
   }

   /**
    * Columns the web GUI shows beside a list of this view; the base view adds none.
    */
   public List<Column> getAdditionalColumns() {
      return new ArrayList<Column>();
   }

   /**
    * The view that edits a row of a list field of this view.
    */
   protected Gui5EnabledView createEditRowView( String fieldName, Document row ) {
      return new View( row );
   }

   // ----- data kept on the view

   public Object getData() {
      return viewData;
   }

   public void setData( Object data ) {
      this.viewData = data;
   }

   public Object getData( String key ) {
      return data.get( key );
   }

   public void putData( String key, Object value ) {
      if( value == null ) {
         data.remove( key );
      } else {
         data.put( key, value );
      }
   }

   // ----- action listener

   public void setActionListener( ExtendedActionListener actionListener ) {
      this.actionListener = actionListener;
   }

   public ExtendedActionListener getActionListener() {
      return actionListener;
   }

   /**
    * Binds the view listener of the document's type when the view has no listener yet.
    */
   public void findActionListener() {
      if( actionListener == null && document != null ) {
         actionListener = TemplateListeners.createViewListener( document.getType() );
      }
   }

   // ----- dialogs, messages, validity

   public void showDialog( ViewDialog dialog ) {
      dialog.setParentView( this );
      this.dialog = dialog;
   }

   public ViewDialog getDialog() {
      return dialog;
   }

   public void removeDialog() {
      dialog = null;
   }

   /**
    * The answer given to this dialog view (set by the host when the user answers).
    */
   public Value getDialogValue() {
      return dialogValue;
   }

   public void setDialogValue( Value value ) {
      this.dialogValue = value;
   }

   public List<Message> getMessages() {
      return Collections.unmodifiableList( messages );
   }

   private void message( Severity severity, String text ) {
      messages.add( new Message( severity, text ) );
   }

   public void show( Message message ) {
      messages.add( message );
   }

   public void showError( String text ) {
      message( Severity.Error, text );
   }

   public void showError( String category, String text ) {
      showError( new LocalizedString( category, text ) );
   }

   public void showError( LocalizedString text ) {
      message( Severity.Error, String.valueOf( text ) );
   }

   public void showWarning( String text ) {
      message( Severity.Warning, text );
   }

   public void showWarning( String category, String text ) {
      showWarning( new LocalizedString( category, text ) );
   }

   public void showWarning( LocalizedString text ) {
      message( Severity.Warning, String.valueOf( text ) );
   }

   public void showInfo( String text ) {
      message( Severity.Info, text );
   }

   public void showInfo( String category, String text ) {
      showInfo( new LocalizedString( category, text ) );
   }

   public void showInfo( LocalizedString text ) {
      message( Severity.Info, String.valueOf( text ) );
   }

   public void showMessage( String text ) {
      showInfo( text );
   }

   public void showMessage( LocalizedString text ) {
      showInfo( text );
   }

   public void showMessage( LocalizeableObject text ) {
      message( Severity.Info, String.valueOf( text ) );
   }

   public void showError( LocalizeableObject text ) {
      message( Severity.Error, String.valueOf( text ) );
   }

   /**
    * A message of the given kind: 1 info, 2 warning, 3 error.
    */
   public void showMessage( byte kind, String text ) {
      message( kind >= 3 ? Severity.Error : kind == 2 ? Severity.Warning : Severity.Info, text );
   }

   /** As showMessage( kind, text ), the exception (if any) not shown. */
   public void showMessage( byte kind, LocalizeableObject message, Throwable exception ) {
      showMessage( kind, String.valueOf( message ) );
   }

   public void show( Exception exception ) {
      message( Severity.Error, String.valueOf( exception.getMessage() ) );
   }

   public void setViewValidity( DocumentValidity validity ) {
      this.viewValidity = validity;
   }

   public void clearValidity() {
      viewValidity = null;
      if( document != null ) {
         document.setValidity( null );
      }
   }

   // ----- display

   /**
    * Asks the host to display the view again (counted; ignored while redisplay is not allowed).
    */
   public void redisplay() {
      countRedisplay();
   }

   /** The view's own redisplay (a view that overrides redisplay() calls these from it). */
   public void redisplay( boolean reload ) {
      countRedisplay();
   }

   public void redisplay( boolean reload, boolean keepScroll ) {
      countRedisplay();
   }

   private void countRedisplay() {
      if( allowRedisplay && !closed ) {
         redisplayCount++;
      }
   }

   public void reload() {
      redisplay();
   }

   public void setAllowRedisplay( boolean allowRedisplay ) {
      this.allowRedisplay = allowRedisplay;
   }

   public void close() {
      closed = true;
   }

   public void exit() {
      close();
   }

   /** Sets the view up before it is shown (nothing in the base view). */
   public void init() throws com.cyteto.v20.application.ApplicationException {
   }

   public boolean isClosed() {
      return closed;
   }

   public void reloadColumnConfiguration( String field ) {
      reloadColumnConfiguration( null, field );
   }

   public void reloadColumnConfiguration( String tab, String field ) {
      redisplay();
   }

   public LogView getLogView() {
      return logView;
   }

   public void removeLog() {
      logView = null;
   }

   /** Shows the log's messages with the view. */
   public void showLog( MemoryLog log ) {
      showLog( log, false, false );
   }

   public void showLog( MemoryLog log, boolean modal ) {
      showLog( log, modal, false );
   }

   public void showLog( MemoryLog log, boolean modal, boolean unused ) {
      logView = new SimpleLogView( application, log, modal );
   }

   /** Adds the log's messages to the log the view shows (showing it if it shows none). */
   public void addLog( MemoryLog log, boolean modal, boolean unused ) {
      if( logView == null ) {
         showLog( log, modal, unused );
      } else {
         logView.getLog().logAll( log );
      }
   }

   /** Adds the message to the log the view shows (showing one if it shows none). */
   public void addLogMessage( com.cyteto.v20.log.LogMessage message, boolean modal, boolean unused ) {
      MemoryLog log = new MemoryLog();
      log.log( message );
      addLog( log, modal, unused );
   }

   // ----- callbacks

   public void addCallback( ViewCallbackType type, ViewCallback callback ) {
      List<ViewCallback> list = callbacks.get( type );
      if( list == null ) {
         list = new ArrayList<ViewCallback>();
         callbacks.put( type, list );
      }
      list.add( callback );
   }

   public View getParentView() {
      return parentView;
   }

   public void setParentView( View parentView ) {
      this.parentView = parentView;
   }

   public void setWarnUnsavedData( boolean warnUnsavedData ) {
      this.warnUnsavedData = warnUnsavedData;
   }

   public void setTransient( boolean transientView ) {
      this.transientView = transientView;
   }

   public void setOnExit( String onExit ) {
      this.onExit = onExit;
   }

   public void setOnInit( String onInit ) {
      this.onInit = onInit;
   }

   public void setExtPlugin( String extPlugin ) {
      this.extPlugin = extPlugin;
   }

   public String getExtPluginId() {
      return extPluginId;
   }

   public void setExtPluginId( String extPluginId ) {
      this.extPluginId = extPluginId;
   }

   public String getLayoutId() {
      return layoutId;
   }

   public void setGui5Json( Object gui5Json ) {
      this.gui5Json = gui5Json;
   }

   public void setShowInTimeline( boolean showInTimeline ) {
      this.showInTimeline = showInTimeline;
   }

   public void setSupportGui4( boolean supportGui4 ) {
      this.supportGui4 = supportGui4;
   }

}
