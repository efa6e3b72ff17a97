// Stand-in for the platform's document com.cyteto.v20.document.Document (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A typed record: named field values of one document type, stored in a datastore under its key.
 * The key is the field its type marks IsKey, else the field named like the type (an Employee's key
 * is its field "Employee"); the datastore gives a new key when a document without one is first stored.
 */
public class Document implements DataItem, Serializable {

   private transient Application application;
   private transient Datastore datastore;
   private String datastoreName;
   private String type;
   private final Map values = new LinkedHashMap();
   private Document documentBeforeUpdate;
   private boolean persistent;
   private transient DocumentValidity validity;
   private final Map documentProperties = new LinkedHashMap();
   private final Map fieldProperties = new LinkedHashMap();
   private boolean notifyOn = true;
   private boolean rightsChanged;
   private transient DocumentTemplate template;

   public Document( Application application ) {
      this.application = application;
      if( application != null && application.getDefaultDatastore() != null ) {
         this.datastore = application.getDefaultDatastore();
         this.datastoreName = datastore.getName();
      }
   }

   public Document( Document document ) {
      this( document, false, false );
   }

   /**
    * A new document of the type in the datastore, with the type's fields and their presets (see
    * DocumentTemplate.createNew); the flags are not used here.
    */
   public Document( DocumentTemplate template, Application application, Datastore datastore, boolean unused, boolean unused2 ) {
      this( application );
      if( datastore != null ) {
         this.datastore = datastore;
         this.datastoreName = datastore.getName();
      }
      if( template != null ) {
         copyValuesFrom( template.createNew( application, datastore ) );
         this.type = template.getType();
         this.template = template;
      }
   }

   /**
    * A copy of the given document's type and values. With keepKey false the copy is a new,
    * unstored document without the key.
    */
   public Document( Document document, boolean keepKey, boolean unused ) {
      this.application = document.application;
      this.datastore = document.datastore;
      this.datastoreName = document.datastoreName;
      this.type = document.type;
      copyValuesFrom( document );
      if( keepKey ) {
         this.persistent = document.persistent;
      }
      else if( type != null ) {
         values.remove( getKeyName() );
      }
   }

   /**
    * Replaces all values with copies of the other document's values.
    */
   public void copyValuesFrom( Document document ) {
      values.clear();
      for( Iterator i = document.values.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry e = (Map.Entry) i.next();
         values.put( e.getKey(), copy( (Value) e.getValue() ) );
      }
   }

   private static Value copy( Value value ) {
      if( value.getObject() instanceof ValueList ) {
         Value copy = new Value( value.getType() );
         copy.collectionValue().addAll( (ValueList) value.getObject() );
         return copy;
      }
      return value;
   }

   public Application getApplication() {
      return application;
   }

   public void setApplication( Application application ) {
      this.application = application;
   }

   /**
    * Hands the document to another application (e.g. another client's after a move between
    * sessions).
    */
   public void resetApplication( Application application ) {
      setApplication( application );
   }

   public Datastore getDatastore() {
      return datastore;
   }

   public void setDatastore( Datastore datastore ) {
      this.datastore = datastore;
      this.datastoreName = datastore == null ? null : datastore.getName();
   }

   public String getDatastoreName() {
      return datastoreName;
   }

   /** Detaches the document from its application and datastore (e.g. while a task waits); keeps the datastore's name. */
   public void unlink() {
      String name = datastoreName;
      this.application = null;
      this.datastore = null;
      this.datastoreName = name;
   }

   /** Attaches the document again to the datastore and its application. */
   public void link( Datastore datastore ) {
      setDatastore( datastore );
      if( datastore != null ) {
         setApplication( datastore.getApplication() );
      }
   }

   public String getDocumentType() {
      return getType();
   }

   /** The document's type; "undefined" for a document without one (a dialog's or view's own). */
   public String getType() {
      return type == null ? "undefined" : type;
   }

   public void setType( String type ) {
      this.type = type;
   }

   /**
    * The names of the fields this document holds, in the order they were added.
    */
   public List getFieldNames() {
      return new ArrayList( values.keySet() );
   }

   /**
    * The names of the fields this document holds.
    */
   public List<String> names() {
      return new ArrayList<String>( values.keySet() );
   }

   /**
    * The value of the field; an empty value when the document has no such field.
    */
   public Value getValue( String name ) {
      Value value = (Value) values.get( name );
      if( value == null ) {
         // a field without a value: an empty value of the type its document type gives it
         DocumentTemplate template = type == null ? null : getTemplate();
         return new Value( template != null && template.getField( name ) != null ? template.getType( name ) : Value.TYPE_STRING );
      }
      return value;
   }

   public Value get( String name ) {
      return getValue( name );
   }

   /**
    * The value at the end of a path of link fields, e.g. "Project.Customer" is the field Customer
    * of the document the field Project links; an empty value where a link is missing or cannot be
    * read. The first argument is not used here (callers pass null).
    */
   public Value getLinkedValue( Object unused, String path, boolean accessControl )
      throws com.cyteto.v20.access.AccessException, com.cyteto.v20.datastore.DataNotFoundException {
      String[] names = path.split( "\\." );
      Document document = this;
      for( int i = 0; i < names.length - 1 && document != null; i++ ) {
         DocumentLink link = document.documentLinkValue( names[i] );
         try {
            document = link == null ? null : getApplication().getDocument( link, accessControl );
         }
         catch( Exception ex ) {
            document = null;
         }
      }
      return document == null ? new Value( Value.TYPE_STRING ) : document.getValue( names[names.length - 1] );
   }

   /** As getLinkedValue( unused, path, accessControl ); the last flag is not used here. */
   public Value getLinkedValue( Object unused, String path, boolean accessControl, boolean unused2 )
      throws com.cyteto.v20.access.AccessException, com.cyteto.v20.datastore.DataNotFoundException {
      return getLinkedValue( unused, path, accessControl );
   }

   /** The value of getLinkedValue( unused, path, accessControl ) as a dated value (no date). */
   public DatedValue getLinkedValue( Object unused, String path, boolean accessControl, boolean unused2, Object unused3,
                                     Object unused4, boolean unused5 ) throws AccessException, DataNotFoundException {
      return new com.cyteto.v20.document.base.SimpleDatedValue( getLinkedValue( unused, path, accessControl ), null );
   }

   /**
    * The number of fields.
    */
   public int size() {
      return values.size();
   }

   /**
    * The name of the field at the index (in the order the fields were added).
    */
   public String getName( int index ) {
      return (String) getFieldNames().get( index );
   }

   /**
    * A property of the document itself, or null.
    */
   public Value getProperty( String name ) {
      return (Value) documentProperties.get( name );
   }

   /** The property of the document as text, or the default when it has none. */
   public String getPropertyString( String name, String defaultValue ) {
      Value value = getProperty( name );
      return value == null || value.isNull() ? defaultValue : value.stringValue();
   }

   public void setProperty( String name, Object value ) {
      documentProperties.put( name, Value.create( value ) );
   }

   /** A property of the document (e.g. the class deciding the actions of its rows in a list). */
   public void setProperty( com.cyteto.bsm.api.document.DocumentProperty property, Object value ) {
      setProperty( property.name(), value );
   }

   /**
    * A property of a field (e.g. its caption or the type of document it links), or null.
    */
   public Value getProperty( String field, String name ) {
      Map properties = (Map) fieldProperties.get( field );
      return properties == null ? null : (Value) properties.get( name );
   }

   /**
    * The key figure of the field at the index for the parameters, by the figures manager (the
    * field's property Figure names the figure, e.g. "Time.Tracked.Project"); null when the field
    * has no figure or the figure is not registered.
    */
   public com.cyteto.v20.figures.Result getFigure( com.cyteto.v20.figures.FiguresManager figuresManager, int index,
         com.cyteto.v20.figures.FigureParam param, com.cyteto.v20.figures.FigureAgeDefinition maxAge, boolean calculate ) {
      Value figure = index < 0 ? null : getProperty( getName( index ), "Figure" );
      if( figuresManager == null || figure == null || figure.isNull() ) {
         return null;
      }
      try {
         return figuresManager.getFigure( getApplication().getClientId(), figuresManager.getId( figure.stringValue() ), param, maxAge,
               calculate );
      }
      catch( com.cyteto.v20.figures.exceptions.InvalidIdException ex ) {
         return null;
      }
   }

   /**
    * The value of the field at the index for the parameters: its key figure computed by the
    * application's figures manager, or, for a field without a figure, the value it holds.
    */
   public DatedValue getValue( int index, com.cyteto.v20.figures.FigureParam param,
         com.cyteto.v20.figures.FigureAgeDefinition maxAge ) {
      com.cyteto.v20.figures.FiguresManager figuresManager = getApplication() == null ? null
         : getApplication().getComponentOfType( com.cyteto.v20.figures.FiguresManager.class );
      com.cyteto.v20.figures.Result result = getFigure( figuresManager, index, param, maxAge, true );
      if( result != null ) {
         return result.getValue();
      }
      return new com.cyteto.v20.document.base.SimpleDatedValue( index < 0 ? new Value( Value.TYPE_DOUBLE ) : getValue( index ), new java.util.Date() );
   }

   /**
    * A property of the field at the index, or null.
    */
   public Value getProperty( int index, String name ) {
      return getProperty( getName( index ), name );
   }

   /**
    * The property of the field at the index, or the default when it has none by that name.
    */
   public Value getProperty( int index, String name, Value defaultValue ) {
      return getProperty( getName( index ), name, defaultValue );
   }

   /**
    * The property of the field, or the default when the field has none by that name.
    */
   public Value getProperty( String field, String name, Value defaultValue ) {
      Value value = getProperty( field, name );
      return value == null ? defaultValue : value;
   }

   /**
    * The names of the document's own properties.
    */
   public List getPropertyNames() {
      return new ArrayList( documentProperties.keySet() );
   }

   /** The document's own properties by name. */
   public Map<String, Value> getProperties() {
      return new LinkedHashMap<String, Value>( documentProperties );
   }

   /** The names of the fields, in their order. */
   public Iterator<String> getNames() {
      return new ArrayList<String>( getFieldNames() ).iterator();
   }

   /**
    * The documents the link fields lead to along the dotted path ("Project.Customer"), in that
    * order; the list ends where a link is empty or cannot be followed (not readable, nothing stored).
    */
   public List<Document> followAllLinks( String path ) {
      List<Document> documents = new ArrayList<Document>();
      Document document = this;
      for( String name : path.split( "\\." ) ) {
         DocumentLink link = document.documentLinkValue( name );
         if( link == null || link.isNull() ) {
            break;
         }
         try {
            document = document.followLink( name );
         } catch( AccessException | DataNotFoundException ex ) {
            break;
         }
         documents.add( document );
      }
      return documents;
   }

   /**
    * The documents deleted with this one: first element the links held in its link fields whose
    * property "ForwardDelete" is set.
    */
   public ValueList[] getForwardDeleteDocuments() {
      ValueList links = new ValueList();
      for( Iterator i = getFieldNames().iterator(); i.hasNext(); ) {
         String name = (String) i.next();
         Value forward = getProperty( name, "ForwardDelete" );
         Value value = getValue( name );
         if( forward != null && !forward.isNull() && forward.booleanValue() && value != null && value.getObject() instanceof DocumentLink
            && !( (DocumentLink) value.getObject() ).isNull() ) {
            links.add( value );
         }
      }
      return new ValueList[] { links };
   }

   /**
    * The stored documents whose links to this one would break with a warning if it were deleted:
    * those linking here through a field whose property "RI" is "warn".
    */
   public CollectionDocument getRIwarn() {
      return getReferencing( "warn" );
   }

   /** As getRIwarn, for the fields whose property "RI" is "error" (deleting is refused). */
   public CollectionDocument getRIerror() {
      return getReferencing( "error" );
   }

   private CollectionDocument getReferencing( String level ) {
      CollectionDocument found = new CollectionDocument( application );
      if( application == null || type == null || !persistent ) {
         return found;
      }
      DocumentLink link = createDocumentLink();
      for( DocumentTemplate other : com.cyteto.v20.document.template.Templates.getTemplates( application, getDatastoreName() ) ) {
         for( DocumentField field : other ) {
            Value ri = field.getProperty( "RI" );
            if( type.equals( field.getAllowedDocumentType() ) && ri != null && !ri.isNull() && level.equalsIgnoreCase( ri.stringValue() ) ) {
               Query query = Query.create( false, other.getType() );
               query.add( field.getName(), "=", new Value( link ) );
               found.add( application.perform( query, getDatastoreName() ), true );
            }
         }
      }
      return found;
   }

   /** Marks the document changed (it is saved as changed). */
   public void setChanged() {
      setChangeState( persistent ? ChangeState.NeedUpdate : ChangeState.NeedInsert );
   }

   /**
    * The names of the properties the field has.
    */
   public List getFieldPropertyNames( String field ) {
      Map properties = (Map) fieldProperties.get( field );
      return properties == null ? new ArrayList() : new ArrayList( properties.keySet() );
   }

   /**
    * The definition of the document's type (a session type of its application, else a global
    * one of its datastore), or null.
    */
   public DocumentTemplate getTemplate() {
      if( template != null ) {
         return template;
      }
      return Templates.getTemplate( application, datastoreName == null ? "Default" : datastoreName, type );
   }

   /**
    * Binds the document to a definition other than that of its type; null goes back to it.
    */
   public void setTemplate( DocumentTemplate template ) {
      this.template = template;
   }

   /**
    * Brings the fields in line with the definition: adds the fields it has and the document
    * lacks (with their default value), and removes the fields it does not have.
    */
   public void checkStructure( boolean addMissing, boolean removeSurplus ) {
      DocumentTemplate definition = getTemplate();
      if( definition == null ) {
         return;
      }
      if( addMissing ) {
         for( int i = 0; i < definition.size(); i++ ) {
            DocumentField field = definition.getField( i );
            if( !has( field.getName() ) ) {
               Value value = field.getDefaultValue();
               setValue( field.getName(), value == null ? new Value( field.getType() ) : value );
            }
         }
      }
      if( removeSurplus ) {
         for( Object name : new ArrayList( values.keySet() ) ) {
            if( !definition.has( (String) name ) ) {
               removeValue( (String) name );
            }
         }
      }
   }

   /**
    * Replaces the document's own properties.
    */
   public void setProperties( Map properties ) {
      documentProperties.clear();
      documentProperties.putAll( properties );
   }

   /**
    * Sets a property of the field at the position.
    */
   public void setProperty( int index, String name, Value value ) {
      setProperty( getName( index ), name, value );
   }

   /**
    * The field's definition in the document's type, or null.
    */
   public DocumentField getField( String name ) {
      DocumentTemplate template = getTemplate();
      DocumentField field = template == null ? null : template.getField( name );
      // a field the document holds beyond its template: as the document defines it
      return field == null && has( name ) ? getField( getIndex( name ) ) : field;
   }

   /**
    * The field at the position as this document defines it: its name, the type its property
    * "Type" names (else its value's type) and its properties (used for definition documents).
    */
   public DocumentField getField( int index ) {
      String name = getName( index );
      Value typeName = getProperty( name, "Type" );
      byte fieldType = getValue( name ).getType();
      if( typeName != null && !typeName.isNull() ) {
         fieldType = com.cyteto.v20.document.template.impl.TemplateValues.type( typeName.stringValue() );
      }
      com.cyteto.v20.document.template.impl.SimpleDocumentField field =
         new com.cyteto.v20.document.template.impl.SimpleDocumentField( name, fieldType );
      for( Object property : getFieldPropertyNames( name ) ) {
         field.getPropertiesMap().put( (String) property, getProperty( name, (String) property ) );
      }
      return field;
   }

   /**
    * Moves the field so that it follows the field after.
    */
   public void moveField( String field, String after ) {
      if( !values.containsKey( field ) || !values.containsKey( after ) || field.equals( after ) ) {
         return;
      }
      Object moved = values.remove( field );
      Map rest = new LinkedHashMap( values );
      values.clear();
      for( Object entry : rest.entrySet() ) {
         Map.Entry e = (Map.Entry) entry;
         values.put( e.getKey(), e.getValue() );
         if( e.getKey().equals( after ) ) {
            values.put( field, moved );
         }
      }
   }

   public void setProperty( String field, com.cyteto.bsm.api.document.FieldProperty property, Object value ) {
      setProperty( field, property.name(), value );
   }

   /** Sets the property of the field at the index. */
   public void setProperty( int index, String name, Object value ) {
      setProperty( getName( index ), name, value );
   }

   public void setProperty( String field, String name, Object value ) {
      Map properties = (Map) fieldProperties.get( field );
      if( properties == null ) {
         properties = new LinkedHashMap();
         fieldProperties.put( field, properties );
      }
      properties.put( name, Value.create( value ) );
   }

   /**
    * The text of the field as shown to a user: for a link the shown name of the linked document.
    */
   public String getLocalizedValue( String name ) {
      DocumentLink link = documentLinkValue( name );
      if( link != null && link.getDocument() != null ) {
         return link.getDocument().getDisplayName( false );
      }
      return getValue( name ).toString();
   }

   /**
    * The text of the field at the index as shown to a user.
    */
   public String getLocalizedValue( int index ) {
      return getLocalizedValue( getName( index ) );
   }

   /**
    * The value as the field at the index shows it: for a link the shown name of the linked document.
    */
   /** As getLocalizedValue( index, value ); the stand-in keeps no translations, so the language changes nothing. */
   public String getLocalizedValue( int index, Value value, String language ) {
      return getLocalizedValue( index, value );
   }

   public String getLocalizedValue( int index, Value value ) {
      DocumentLink link = value == null ? null : value.documentLinkValue();
      if( link != null && link.getDocument() != null ) {
         return link.getDocument().getDisplayName( false );
      }
      return value == null || value.isNull() ? "" : value.toString();
   }

   /**
    * The name shown for the document: its key, with the type in front when asked for.
    */
   public String getDisplayName() {
      return getDisplayName( false );
   }

   public String getDisplayName( boolean withType ) {
      return (withType ? type + " " : "") + getKeyValue().toString();
   }

   /** The description of the document to show: its display name. */
   public String getDescription() {
      return getDisplayName( false );
   }

   public com.cyteto.v20.locale.LocalizedString getDescription( boolean withType ) {
      return new com.cyteto.v20.locale.LocalizedString( "Document", "$0", getDisplayName( withType ) );
   }

   public String getClientId() {
      if( clientId != null ) {
         return clientId;
      }
      return application == null ? "0" : application.getClientId();
   }

   /** The client the document belongs to where set apart from its application's. */
   private String clientId;

   public void setClientId( String clientId ) {
      this.clientId = clientId;
   }

   /**
    * Whether the field "AdditionalInformation" links to a document.
    */
   public boolean hasAdditionalInformation() {
      return has( "AdditionalInformation" ) && getValue( "AdditionalInformation" ).documentLinkValue() != null;
   }

   /**
    * Tells the listeners of the document's type that the field changed (event "OnChange_<field>"),
    * unless notification is off.
    */
   public void notifyChange( String name ) throws Exception {
      if( notifyOn ) {
         com.cyteto.v20.action.listener.TemplateListeners.raise( this, "OnChange_" + name );
      }
   }

   /**
    * The "AdditionalInformation" document the field "AdditionalInformation" links to; with create
    * a new one is made and linked where there is none, else null.
    */
   public Document getAdditionalInformation( boolean create ) {
      DocumentLink link = getValue( "AdditionalInformation" ).documentLinkValue();
      if( link != null ) {
         try {
            return datastore != null ? datastore.getDocument( link ) : application.getDocument( link );
         }
         catch( Exception ex ) {
            if( !create ) {
               return null;
            }
         }
      }
      if( !create ) {
         return null;
      }
      Document additionalInformation = application.createDocument( "AdditionalInformation" );
      try {
         additionalInformation.save();
      }
      catch( DatastoreException ex ) {
         throw new IllegalStateException( "Cannot store additional information of " + type, ex );
      }
      setValue( "AdditionalInformation", new Value( additionalInformation.createDocumentLink() ) );
      return additionalInformation;
   }

   public String stringValue( int index ) {
      return stringValue( getName( index ) );
   }

   public double doubleValue( int index ) {
      return doubleValue( getName( index ) );
   }

   public com.cyteto.v20.util.DateTime dateValue( int index ) {
      return dateValue( getName( index ) );
   }

   public int intValue( int index ) {
      return intValue( getName( index ) );
   }

   public DocumentLink documentLinkValue( int index ) {
      return documentLinkValue( getName( index ) );
   }

   public ValueList collectionValue( int index ) {
      return collectionValue( getName( index ) );
   }

   public Document followLink( int index ) throws AccessException, DataNotFoundException {
      return followLink( getName( index ) );
   }

   /**
    * Whether saving this document tells the listeners of its type.
    */
   public void setNotifyOn( boolean notifyOn ) {
      this.notifyOn = notifyOn;
   }

   public boolean isNotifyOn() {
      return notifyOn;
   }

   /**
    * Gives an empty field the next number: one more than the highest number the field holds in
    * the stored documents of this type.
    */
   public void autoNumber( String name )
      throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.util.autonumber.AutoNumberException,
      com.cyteto.v20.util.autonumber.NumberExceededException {
      if( !getValue( name ).isNull() || datastore == null ) {
         return;
      }
      Query query = new Query();
      query.setDocumentType( type );
      CollectionDocument stored = datastore.query( query );
      long highest = 0;
      for( int i = 0; i < stored.getDocumentCount(); i++ ) {
         try {
            highest = Math.max( highest, Long.parseLong( stored.getDocument( i ).stringValue( name ).trim() ) );
         }
         catch( RuntimeException ex ) {
            ;
         }
      }
      if( highest == Long.MAX_VALUE ) {
         throw new com.cyteto.v20.util.autonumber.NumberExceededException( "No number left for " + type + "." + name );
      }
      // a number handed out is not handed out again, stored or not
      synchronized( HANDED_OUT ) {
         java.util.Map<String, Long> numbers = HANDED_OUT.computeIfAbsent( datastore, d -> new java.util.HashMap<String, Long>() );
         Long last = numbers.get( type + "." + name );
         highest = Math.max( highest, last == null ? 0 : last.longValue() );
         numbers.put( type + "." + name, Long.valueOf( highest + 1 ) );
      }
      setValue( name, new Value( String.valueOf( highest + 1 ) ) );
   }

   /** The highest number handed out per datastore, type and field. */
   private static final java.util.Map<Object, java.util.Map<String, Long>> HANDED_OUT = new java.util.WeakHashMap<Object, java.util.Map<String, Long>>();

   /**
    * Gives the field the next number; with renumber also when it holds one already.
    */
   /** As autoNumber( name ) for the field at the index. */
   public void autoNumber( int index ) throws DatastoreException,
      com.cyteto.v20.util.autonumber.AutoNumberException, com.cyteto.v20.util.autonumber.NumberExceededException {
      autoNumber( getName( index ) );
   }

   public void autoNumber( String name, boolean renumber ) throws DatastoreException,
      com.cyteto.v20.util.autonumber.AutoNumberException, com.cyteto.v20.util.autonumber.NumberExceededException {
      if( renumber ) {
         setValue( name, null );
      }
      autoNumber( name );
   }

   /**
    * As autoNumber( name, renumber ), the number also above last (a number handed out before that
    * is not stored yet).
    */
   public void autoNumber( String name, boolean renumber, String last ) throws DatastoreException,
      com.cyteto.v20.util.autonumber.AutoNumberException, com.cyteto.v20.util.autonumber.NumberExceededException {
      autoNumber( name, renumber );
      try {
         long after = Long.parseLong( last.trim() );
         if( Long.parseLong( stringValue( name ).trim() ) <= after ) {
            setValue( name, new Value( String.valueOf( after + 1 ) ) );
         }
      }
      catch( RuntimeException ex ) {
         ;
      }
   }

   public void setValue( String name, Value value ) {
      Value old = (Value) values.get( name );
      Value now = value == null ? new Value( Value.TYPE_STRING ) : asDeclared( name, value );
      if( old == null || !old.equals( now ) ) {
         now.markChanged();
      }
      values.put( name, now );
   }

   /** The value as the field its type declares holds it: a date and time given to a DATE field is its day. */
   private Value asDeclared( String name, Value value ) {
      DocumentTemplate template = value.getType() != Value.TYPE_DATETIME || type == null ? null : getTemplate();
      DocumentField field = template == null ? null : template.getField( name );
      if( field == null || field.getType() != Value.TYPE_DATE ) {
         return value;
      }
      Value day = new Value( value );
      day.convertTo( Value.TYPE_DATE );
      return day;
   }

   public void set( String name, Object value ) {
      setValue( name, value );
   }

   public void set( String name, Value value ) {
      setValue( name, value );
   }

   public void set( String name, Value value, boolean unused ) {
      setValue( name, value );
   }

   /**
    * Removes all fields.
    */
   public void clear() {
      values.clear();
   }

   /** Gives up the document once it is no longer used (a closed dialog's data): its fields are removed. */
   public void dispose() {
      clear();
   }

   /**
    * Marks all values unchanged.
    */
   public void setUnchanged() {
      for( Object value : values.values() ) {
         ((Value) value).setUnchanged();
      }
   }

   /**
    * Whether the document was never stored or a value changed since.
    */
   public boolean needSave() {
      if( !persistent ) {
         return true;
      }
      for( Object value : values.values() ) {
         if( ((Value) value).hasChanged() ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Whether the field at the position is the key (see getKeyName).
    */
   public boolean isKey( int index ) {
      return getName( index ).equals( getKeyName() );
   }

   /** Whether the field is the document's key. */
   public boolean isKey( String name ) {
      return name.equals( getKeyName() );
   }

   /** The key field: the first field its type marks IsKey, else the field named like the type. */
   public String getKeyName() {
      DocumentTemplate definition = type == null ? null : getTemplate();
      for( Iterator<String> names = definition == null ? null : definition.getNames(); names != null && names.hasNext(); ) {
         String name = names.next();
         Value isKey = definition.getField( name ).getProperty( "IsKey" );
         if( isKey != null && isKey.booleanValue() ) {
            return name;
         }
      }
      return type;
   }

   /**
    * Whether the other document has the same type and key.
    */
   public boolean equalKeys( Document other ) {
      return other != null && type != null && type.equals( other.type ) && getKeyValue().equals( other.getKeyValue() );
   }

   /**
    * The identity of the document: its key as text.
    */
   public DocumentId getId() {
      return new DocumentId( getKeyValue().stringValue() );
   }

   /**
    * The key as a number, where the key is a whole number; else null.
    */
   public Long getPrimaryKey() {
      Value key = getKeyValue();
      if( key.isNull() ) {
         return null;
      }
      try {
         return Long.valueOf( key.stringValue().trim() );
      } catch( NumberFormatException ex ) {
         return null;
      }
   }

   /**
    * The type and the shown name.
    */
   public String getCaption() {
      return getDisplayName( true );
   }

   /**
    * The shown name, with the type in front when asked for.
    */
   public String getCaption( boolean withType ) {
      return getDisplayName( withType );
   }

   /**
    * The shown name of the field, in the captions of the document's type.
    */
   public String getCaption( String field ) {
      return getApplication().getCaption( getType(), field );
   }

   /**
    * The shown name of the field at the index.
    */
   public String getCaption( int index ) {
      return getCaption( getName( index ) );
   }

   /**
    * Checks the document against its type, keeps and returns the result (null when valid).
    */
   public DocumentValidity validate() {
      validity = new DocumentValidator().validate( this );
      return validity;
   }

   /**
    * Notes that the document's individual rights were changed; they are saved with it.
    */
   public void rightsChanged() {
      rightsChanged = true;
   }

   /**
    * Sets the value; a whole number given to a list or link field is the code of its type: the
    * field becomes an empty value of that type.
    */
   public void setValue( String name, Object value ) {
      Value old = (Value) values.get( name );
      if( value instanceof Integer && old != null && ( old.getType() == Value.TYPE_COLLECTION
         || old.getType() == Value.TYPE_DOCUMENT_LINK ) ) {
         setValue( name, new Value( ( (Integer) value ).byteValue() ) );
         return;
      }
      setValue( name, Value.create( value ) );
   }

   /**
    * Adds a new field.
    *
    * @throws DuplicateValueException when the document holds the field already
    */
   public void addValue( String name, Value value ) throws DuplicateValueException {
      if( values.containsKey( name ) ) {
         throw new DuplicateValueException( "Field " + name + " exists in " + type );
      }
      setValue( name, value );
   }

   /**
    * Adds a new field as the field definition names it, with its properties and the value.
    *
    * @throws DuplicateValueException when the document holds the field already
    */
   public void add( DocumentField field, Value value ) throws DuplicateValueException {
      addValue( field.getName(), value == null ? new Value( field.getType() ) : value );
      if( field.getPropertiesMap() != null ) {
         for( Map.Entry<String, Value> property : field.getPropertiesMap().entrySet() ) {
            setProperty( field.getName(), property.getKey(), property.getValue() );
         }
      }
   }

   /**
    * Adds an empty field of the value type, if the document has none of that name.
    */
   public void addValue( String name, byte type ) {
      if( !has( name ) ) {
         setValue( name, new Value( type ) );
      }
   }

   public void addValue( String name, Value value, boolean unused ) throws DuplicateValueException {
      addValue( name, value );
   }

   public void addValue( String name, Value value, boolean unused, boolean unused2 ) throws DuplicateValueException {
      addValue( name, value );
   }

   /** Adds a new field with the given field properties (e.g. Caption). */
   public void addValue( String name, Value value, boolean unused, boolean unused2, Map<String, Value> properties )
      throws DuplicateValueException {
      addValue( name, value );
      for( Map.Entry<String, Value> property : properties.entrySet() ) {
         setProperty( name, property.getKey(), property.getValue() );
      }
   }

   public void addValue( String name, byte type, boolean unused ) {
      addValue( name, type );
   }

   /**
    * Adds a text field with the text, if the document has none of that name.
    */
   public void addValue( String name, String text ) {
      if( !has( name ) ) {
         setValue( name, new Value( text ) );
      }
   }

   public void addValue( String name, String text, boolean unused ) {
      addValue( name, text );
   }

   public void removeValue( String name ) {
      values.remove( name );
   }

   /** Removes the field at the position. */
   public void removeValue( int index ) {
      removeValue( getName( index ) );
   }

   /**
    * Whether the field must be filled (its property Required or its definition).
    */
   public boolean isRequired( String name ) {
      Value required = getProperty( name, "Required" );
      if( required != null && !required.isNull() ) {
         return required.booleanValue();
      }
      DocumentField field = getField( name );
      return field != null && field.isRequired();
   }

   /**
    * The value type of the field.
    */
   public byte getType( String name ) {
      return getValue( name ).getType();
   }

   public boolean has( String name ) {
      return values.containsKey( name );
   }

   /**
    * True when the document has the field (its value may be empty).
    */
   public boolean hasValue( String name ) {
      return values.get( name ) != null;
   }

   public String stringValue( String name ) {
      return getValue( name ).stringValue();
   }

   /**
    * The indexes of the key fields (here the one key field, see getKeyName).
    */
   public List getKeyIndexes() {
      List indexes = new ArrayList();
      for( int i = 0; i < size(); i++ ) {
         if( isKey( i ) ) {
            indexes.add( Integer.valueOf( i ) );
         }
      }
      return indexes;
   }

   public double doubleValue( String name ) {
      return getValue( name ).doubleValue();
   }

   public int intValue( String name ) {
      return getValue( name ).intValue();
   }

   public boolean booleanValue( String name ) {
      return getValue( name ).booleanValue();
   }

   /**
    * The date (with its time of day), or null when the field is empty.
    */
   public DateTime dateValue( String name ) {
      return getValue( name ).dateValue();
   }

   /**
    * The time field's value as a point in time.
    */
   public DateTime timeValue( String name ) {
      return getValue( name ).dateTimeValue();
   }

   public DateTime dateTimeValue( int index ) {
      return dateTimeValue( getName( index ) );
   }

   public DateTime dateTimeValue( String name ) {
      return getValue( name ).dateTimeValue();
   }

   public float floatValue( String name ) {
      return (float) getValue( name ).doubleValue();
   }

   /**
    * The position of the field, or -1.
    */
   public int getIndex( String name ) {
      return getFieldNames().indexOf( name );
   }

   /**
    * The position of the field, or -1 (the flag and the last argument, false and null where the
    * project calls this, ask for nothing more here).
    */
   public int getIndex( String name, boolean unused, Object unused2 ) {
      return getIndex( name );
   }

   /**
    * The value of the field at the position; with calculate its key figure (see recalculateFigure)
    * is first brought up to the age the mode allows.
    */
   public Value getValueFor( int index, com.cyteto.v20.figures.constants.FigureAgeMode mode, boolean calculate ) {
      if( calculate && index >= 0 ) {
         recalculateFigure( getName( index ), new com.cyteto.v20.figures.FigureAgeDefinition( mode ), false, true, true );
      }
      return getValue( getName( index ) );
   }

   /**
    * The value of the field at the position; with calculate its key figure is first brought up to
    * the age a view allows.
    */
   public Value getValueForView( int index, boolean calculate ) {
      return getValueFor( index, com.cyteto.v20.figures.constants.FigureAgeMode.VIEW_DISPLAY, calculate );
   }

   /**
    * The value of the field at the position.
    */
   public Value getValueForView( int index ) {
      return getValue( getName( index ) );
   }

   /**
    * The value at the end of a path of link fields, e.g. "Job.Employee" is the field Employee of
    * the job this document links in Job; an empty value when a link on the way is empty or gone.
    */
   public Value getLinked( String path ) {
      return getLinked( path, true );
   }

   public Value getLinked( String path, boolean accessControl ) {
      int dot = path.indexOf( '.' );
      if( dot < 0 ) {
         return getValue( path );
      }
      try {
         return followLink( path.substring( 0, dot ) ).getLinked( path.substring( dot + 1 ), accessControl );
      }
      catch( AccessException ex ) {
         return new Value( Value.TYPE_STRING );
      }
      catch( DataNotFoundException ex ) {
         return new Value( Value.TYPE_STRING );
      }
   }

   public DocumentLink documentLinkValue( String name ) {
      return getValue( name ).documentLinkValue();
   }

   /**
    * The values of the collection field, as collectionValue.
    */
   public List<Value> listValue( String name ) {
      return collectionValue( name );
   }

   public ValueList collectionValue( String name ) {
      Value value = (Value) values.get( name );
      if( value == null ) {
         value = new Value( Value.TYPE_COLLECTION );
         values.put( name, value );
      }
      return value.collectionValue();
   }

   /**
    * The key value: the value of the key field (see getKeyName).
    */
   public Value getKeyValue() {
      return type == null ? new Value( Value.TYPE_STRING ) : getValue( getKeyName() );
   }

   public DocumentLink createDocumentLink() {
      return new DocumentLink( this );
   }

   /** The numbers of the links to documents without a type (see getLinkKey). */
   private static final java.util.concurrent.atomic.AtomicLong UNTYPED = new java.util.concurrent.atomic.AtomicLong();

   /** The key the links to this document without a type carry. */
   private transient Value untypedKey;

   /**
    * The key for a link made to the document: a new document without one gets the number its
    * first store would give it, so that the link finds it once it is stored; one without a type
    * (no key field, never stored) a number of its own, so that links tell it from others.
    */
   Value getLinkKey() {
      if( type == null ) {
         if( untypedKey == null ) {
            untypedKey = new Value( String.valueOf( UNTYPED.incrementAndGet() ) );
         }
         return untypedKey;
      }
      if( !persistent && getKeyValue().isNull() && datastore instanceof SQLDatastore ) {
         try {
            ( (SQLDatastore) datastore ).giveKey( this );
         } catch( DatastoreException ex ) {
            // left without a key: the store numbers it
         }
      }
      return getKeyValue();
   }

   public boolean isPersistent() {
      return persistent;
   }

   /** Whether the field of that number is stored (a field the template does not name is). */
   public boolean isPersistent( int index ) {
      com.cyteto.v20.document.template.DocumentField field = getField( index );
      return field == null || field.isPersistent();
   }

   private ChangeState changeState;

   /**
    * The state set last, else New until first stored, then NeedUpdate while a value changed and
    * Saved otherwise.
    */
   public ChangeState getChangeState() {
      if( changeState != null ) {
         return changeState;
      }
      return !persistent ? ChangeState.New : needSave() ? ChangeState.NeedUpdate : ChangeState.Saved;
   }

   public void setChangeState( ChangeState changeState ) {
      this.changeState = changeState;
   }

   /** The change states by their numbers. */
   private static final ChangeState[] STATES = { ChangeState.New, ChangeState.Saved, ChangeState.NeedUpdate, ChangeState.NeedInsert };

   /**
    * The change state as its number: 0 New, 1 Saved, 2 NeedUpdate (stored and changed since), 3 NeedInsert.
    */
   public byte getState() {
      return (byte) java.util.Arrays.asList( STATES ).indexOf( getChangeState() );
   }

   public void setState( byte state ) {
      setChangeState( STATES[state] );
   }

   /**
    * The access level (0 none, 1 see, 2 read, 3 write, 4 delete) the user of the document's
    * application has, as the access manager decides it; full without an application.
    */
   public byte getAccess() {
      return application == null ? FULL_ACCESS : application.getAccessManager().getAccess( this );
   }

   /**
    * The access level to the field: that to the document, cut down to reading (2) where the field
    * may not be edited and to none where it is not shown.
    */
   public byte getAccess( String field ) {
      byte access = getAccess();
      if( !isVisible( field ) ) {
         return 0;
      }
      return isEnabled( field ) ? access : (byte) Math.min( access, 2 );
   }

   /**
    * The individual rights of the document; a document without rights is open to all, and so are
    * the rights made for it when they are read (reading them takes no access away; a new document
    * is owned by the user of its application).
    */
   public IndividualAccessRights getAccessRights() {
      IndividualAccessRights rights = AccessManager.getRights( this, false );
      if( rights == null ) {
         rights = new IndividualAccessRights();
         rights.setOthersAccess( (byte) FULL_ACCESS );
         if( !persistent && application != null && application.getUser() != null ) {
            rights.setOwner( application.getUser().getId() );
         }
         AccessManager.setRights( this, rights );
      }
      return rights;
   }

   /** The individual rights the document starts with (set like setAccessRights). */
   public void setInitialAccessRights( IndividualAccessRights rights ) {
      setAccessRights( rights );
   }

   public void setAccessRights( IndividualAccessRights rights ) {
      AccessManager.setRights( this, rights );
   }

   public static final int FULL_ACCESS = 4;

   /**
    * Whether the field may be edited (its property Enabled, on unless set off).
    */
   public boolean isEnabled( String field ) {
      Value enabled = getProperty( field, "Enabled" );
      return enabled == null || enabled.isNull() || enabled.booleanValue();
   }

   /** Whether the field at the index may be edited (see isEnabled( String )). */
   public boolean isEnabled( int index ) {
      return isEnabled( getName( index ) );
   }

   public void setEnabled( String field, boolean enabled ) {
      setProperty( field, "Enabled", new Value( enabled ) );
   }

   /**
    * Whether the field at the position is shown (its property Visible, on unless set off).
    */
   public boolean isVisible( int index ) {
      Value visible = getProperty( getName( index ), "Visible" );
      return visible == null || visible.isNull() || visible.booleanValue();
   }

   /** Whether the field at the index is visible; the two flags are not used here. */
   public boolean isVisible( int index, boolean unused, boolean unused2 ) {
      return isVisible( index );
   }

   /**
    * Whether the field is shown (its property Visible, on unless set off).
    */
   public boolean isVisible( String field ) {
      Value visible = getProperty( field, "Visible" );
      return visible == null || visible.isNull() || visible.booleanValue();
   }

   /**
    * The given value of the field as shown to a user: for a link the shown name of the linked
    * document.
    */
   public String getLocalizedValue( String name, Value value ) {
      DocumentLink link = value == null ? null : value.documentLinkValue();
      if( link != null && link.getDocument() != null ) {
         return link.getDocument().getDisplayName( false );
      }
      return value == null ? "" : value.toString();
   }

   /** Removes the document's property of that name. */
   public void removeProperty( String name ) {
      documentProperties.remove( name );
   }

   /** Removes the property of the field at the position; nothing without such a field (index -1). */
   public void removeProperty( int index, String property ) {
      if( index < 0 || index >= size() ) {
         return;
      }
      Map properties = (Map) fieldProperties.get( getName( index ) );
      if( properties != null ) {
         properties.remove( property );
      }
   }

   /**
    * The definitions of the document's fields: its type's, else one per value it holds.
    */
   public List<DocumentField> getFields() {
      List<DocumentField> fields = new ArrayList<DocumentField>();
      DocumentTemplate template = getTemplate();
      if( template != null ) {
         for( int i = 0; i < template.size(); i++ ) {
            fields.add( template.getField( template.getName( i ) ) );
         }
         return fields;
      }
      for( Object name : values.keySet() ) {
         fields.add( new com.cyteto.v20.document.template.impl.SimpleDocumentField( (String) name, getValue( (String) name ).getType() ) );
      }
      return fields;
   }

   public String getTypeCaption() {
      return type;
   }

   /**
    * Marks the field invalid (level 2) with the message in the document's validity.
    */
   public void markError( String field, com.cyteto.v20.locale.LocalizedString message ) {
      if( validity == null ) {
         validity = new DocumentValidity( this, (byte) 0, null );
      }
      validity.invalidateField( field, (byte) 2, message );
   }

   /**
    * Takes over the other document's values.
    */
   public void cloneFrom( Document other, boolean unused, boolean unused2, boolean unused3 ) {
      copyValuesFrom( other );
   }

   /**
    * Takes over the other document's values.
    */
   public void cloneFrom( Document other, boolean unused, boolean unused2 ) {
      copyValuesFrom( other );
   }

   /**
    * Sets the field back to the default value of its definition (else an empty value of its type).
    */
   public void initialize( String name ) {
      DocumentField field = getField( name );
      Value value = field == null ? null : field.getDefaultValue();
      if( value == null ) {
         value = new Value( field == null ? getType( name ) : field.getType() );
      }
      setValue( name, value );
   }

   /**
    * The same as setUnchanged.
    */
   public void setUntouched() {
      setUnchanged();
   }

   public void setPersistent( boolean persistent ) {
      this.persistent = persistent;
   }

   private long storeId;

   /**
    * The number the datastore keeps the document under (0 while not stored).
    */
   public long getStoreId() {
      return storeId;
   }

   public void setStoreId( long storeId ) {
      this.storeId = storeId;
   }

   /**
    * The document as it was stored before the update that runs now or ran last (read when save
    * updates it); null before the first update.
    */
   public Document getDocumentBeforeUpdate() {
      return documentBeforeUpdate;
   }

   /**
    * Stores the document in its datastore: inserted the first time, updated afterwards.
    */
   public void save() throws DatastoreException {
      if( !store() ) {
         throw new DatastoreException( type + " " + getKeyValue() + " not saved: " + validity.getComment() );
      }
   }

   /**
    * Stores the document as save does, refused (AccessException) when the rights and rules do not let
    * the user of its application write the stored document (restrictions of its state are the
    * views'); false, storing nothing, when the ValidityChecking listeners
    * of its type find an error in it (its validity tells which).
    */
   private boolean store() throws DatastoreException {
      changeState = null;
      if( datastore == null ) {
         throw new DatastoreException( "Document of type " + type + " has no datastore" );
      }
      if( persistent && application != null && application.getUser() != null ) {
         // the access the user has to the document as it is stored
         Document stored;
         try {
            stored = datastore.getDocument( createDocumentLink() );
            stored.setApplication( application );
         } catch( com.cyteto.v20.datastore.DataNotFoundException e ) {
            stored = this;
         }
         if( application.getAccessManager().getGrantedAccess( stored, null ) < AccessManager.WRITE ) {
            Document.<RuntimeException>throwUndeclared( new AccessException( this ) );
         }
      }
      if( datastore.actionsActivated() ) {
         validity = null;
         try {
            if( !com.cyteto.v20.action.listener.TemplateListeners.checkValidity( this ) ) {
               return false;
            }
         } catch( DatastoreException | RuntimeException ex ) {
            throw ex;
         } catch( Exception ex ) {
            throw new DatastoreException( "ValidityChecking of " + type + " failed", ex );
         }
      }
      stampEditor();
      stampTimes();
      if( persistent ) {
         try {
            documentBeforeUpdate = datastore.getDocument( createDocumentLink() );
         } catch( com.cyteto.v20.datastore.DataNotFoundException e ) {
            documentBeforeUpdate = null;
         }
         datastore.update( this );
      }
      else {
         giveAutoNumbers();
         datastore.insert( this );
         persistent = true;
         // rights given to the new document stay with it under its key
         AccessManager.getRights( this, false );
      }
      setUnchanged();
      return true;
   }

   /** Throws the checked exception where the host's signature does not name it (as the host's save does). */
   @SuppressWarnings( "unchecked" )
   private static <T extends Throwable> void throwUndeclared( Throwable ex ) throws T {
      throw (T) ex;
   }

   /**
    * Stamps the employee of the signed-in user whose application saves the document (found by the
    * directory service) in the field LastModifiedBy, as the host does.
    */
   private void stampEditor() {
      com.cyteto.v20.access.User user = application == null ? null : application.getUser();
      com.cyteto.v20.access.DirectoryService directory = user == null ? null
         : application.getComponentOfType( com.cyteto.v20.access.DirectoryService.class );
      Document employee = directory == null ? null : directory.remapUser( user );
      if( employee != null ) {
         setValue( "LastModifiedBy", new Value( employee.createDocumentLink() ) );
      }
   }

   /**
    * Stamps the time of the first store (Created) and of each save (LastModified) in the fields of
    * those names that the document's type has, as the host does.
    */
   private void stampTimes() {
      DocumentTemplate definition = getTemplate();
      Value now = new Value( new java.util.Date(), Value.TYPE_DATETIME );
      if( definition != null && definition.getField( "Created" ) != null && !persistent && getValue( "Created" ).isNull() ) {
         setValue( "Created", now );
      }
      if( definition != null && definition.getField( "LastModified" ) != null ) {
         setValue( "LastModified", now );
      }
   }

   /**
    * A document stored the first time gets its automatic numbers (unless autoNumbersAfterCreate is
    * off): each empty field other than the key whose property AutoNumber is set the next number.
    */
   private void giveAutoNumbers() throws DatastoreException {
      DocumentTemplate definition = getTemplate();
      if( !autoNumbers || definition == null ) {
         return;
      }
      for( java.util.Iterator<String> names = definition.getNames(); names.hasNext(); ) {
         String name = names.next();
         Value autoNumber = definition.getField( name ).getProperty( "AutoNumber" );
         if( autoNumber != null && !autoNumber.isNull() && !isKey( name ) ) {
            try {
               autoNumber( name );
            }
            catch( com.cyteto.v20.util.autonumber.AutoNumberException ex ) {
               throw new DatastoreException( "No number for " + type + "." + name, ex );
            }
            catch( com.cyteto.v20.util.autonumber.NumberExceededException ex ) {
               throw new DatastoreException( "No number for " + type + "." + name, ex );
            }
         }
      }
   }

   /**
    * Stores the document as save does; true once it is stored, false when its validity check failed.
    */
   public boolean save( boolean unused ) throws DatastoreException, ApplicationException {
      return store();
   }

   public boolean save( boolean unused, boolean unused2 ) throws DatastoreException, ApplicationException {
      return store();
   }

   /** Stores the document as save does (the host's save without messages to the user). */
   public void saveQuietly() throws DatastoreException, ApplicationException {
      save();
   }

   /**
    * Deletes the stored document as delete( true, true, archiveName ) does (refused when the user
    * of its application may not delete it); the stand-in keeps no archive copy. True once it is gone.
    */
   public boolean delete( String archiveName )
      throws DatastoreException, ApplicationException, com.cyteto.v20.access.AccessException {
      delete( true, true, archiveName );
      return true;
   }

   public void delete() throws DatastoreException {
      if( persistent ) {
         if( application != null ) {
            application.setDeleting( this, true );
         }
         try {
            datastore.delete( this );
         } finally {
            if( application != null ) {
               application.setDeleting( this, false );
            }
         }
         persistent = false;
      }
   }

   /**
    * Deletes the document from its datastore; with access control only when the user of its
    * application may delete it. The archive names where the platform keeps deleted documents
    * (ArchiveManagerContainer.DEFAULT, "Shredder" or null); this stand-in keeps no archive.
    */
   public void delete( boolean notify, boolean accessControl, String archive )
      throws AccessException, ApplicationException, DatastoreException {
      if( accessControl && application != null && application.getUser() != null
         && application.getAccessManager().getAccess( this ) < AccessManager.DELETE ) {
         throw new AccessException( this );
      }
      delete();
   }

   /** As delete( notify, true, archive ). */
   public void delete( boolean notify, String archive ) throws AccessException, ApplicationException, DatastoreException {
      delete( notify, true, archive );
   }

   /**
    * Deletes the document as delete does.
    */
   public void remove( boolean notify, boolean accessControl, String archive )
      throws AccessException, ApplicationException, DatastoreException {
      delete( notify, accessControl, archive );
   }

   public void remove( boolean notify, String archive )
      throws AccessException, ApplicationException, DatastoreException {
      delete( notify, true, archive );
   }

   /**
    * Reads the stored values again.
    */
   public void reload() throws DatastoreException {
      if( persistent ) {
         copyValuesFrom( datastore.getDocument( createDocumentLink() ) );
      }
   }

   /**
    * The document the link in the given field points at.
    *
    * @throws DataNotFoundException when the field holds no link or nothing is stored under it
    */
   public Document followLink( String name ) throws AccessException, DataNotFoundException {
      DocumentLink link = documentLinkValue( name );
      if( link == null || link.isNull() ) {
         throw new DataNotFoundException( "No link in field " + name + " of " + type );
      }
      // A work context registered in the transaction (a view saving documents it holds) gives its
      // document for the link instead of the stored one.
      com.cyteto.v20.application.WorkContext context = application == null ? null : application.currentTransaction().getWorkContext();
      Document held = context == null ? null : context.getContextDocument( link );
      if( held != null ) {
         return held;
      }
      Datastore target = datastore;
      if( link.getDatastoreName() != null && !link.getDatastoreName().equals( datastoreName ) ) {
         target = application != null && application.getDatastore( link.getDatastoreName() ) != null
            ? application.getDatastore( link.getDatastoreName() ) : SQLDatastore.getOpen( link.getDatastoreName() );
      }
      if( target == null ) {
         throw new DataNotFoundException( "No datastore " + link.getDatastoreName() );
      }
      try {
         return target.getDocument( link );
      }
      catch( DataNotFoundException ex ) {
         throw ex;
      }
      catch( DatastoreException ex ) {
         throw new DataNotFoundException( ex.getMessage() );
      }
   }

   /** The document the link in the given field points at (as followLink( name )). */
   public Document load( String name ) throws AccessException, DataNotFoundException {
      return followLink( name );
   }

   public Document followLink( String name, boolean accessControl ) throws AccessException, DataNotFoundException {
      return followLink( name );
   }

   public Document followLink( String name, boolean accessControl, boolean unused, boolean unused2 )
      throws AccessException, DataNotFoundException {
      return followLink( name );
   }

   /**
    * Follows a dotted path of link fields ("Milestone.Project"). An empty link on the way gives
    * null; a link to nothing stored throws DataNotFoundException. The flags are not used here.
    */
   public Document followLinks( String path, boolean accessControl, boolean unused, boolean unused2, boolean unused3 )
      throws AccessException, DataNotFoundException {
      Document document = this;
      for( String name : path.split( "\\." ) ) {
         DocumentLink link = document.documentLinkValue( name );
         if( link == null || link.isNull() ) {
            return null;
         }
         document = document.followLink( name, accessControl );
      }
      return document;
   }

   /**
    * Marks the field with a warning (level 1): the document can still be saved.
    */
   public void markWarning( String field, com.cyteto.v20.locale.LocalizedString message ) {
      getValidity( false ).invalidateField( field, (byte) 1, message );
   }

   /**
    * Whether the field, or for a path ("Customer.Name") its first field, is a field of this
    * document.
    */
   public boolean hasLinked( String field ) {
      int dot = field.indexOf( '.' );
      return hasValue( dot < 0 ? field : field.substring( 0, dot ) );
   }

   public DocumentValidity getValidity() {
      return validity;
   }

   /**
    * The validity, checked anew against the type when asked for; a valid result (level 0)
    * when nothing was found.
    */
   public DocumentValidity getValidity( boolean check ) {
      if( check ) {
         validate();
      }
      if( validity == null ) {
         validity = new DocumentValidity( this, (byte) 0, null );
      }
      return validity;
   }

   private boolean autoNumbers = true;

   /**
    * Whether the document's automatic numbers are given when it is first stored; off keeps the
    * numbers it brings (e.g. imported ones).
    */
   public void autoNumbersAfterCreate( boolean autoNumbers ) {
      this.autoNumbers = autoNumbers;
   }

   /** The document gets its automatic numbers when it is first stored, as a created one does. */
   public void autoNumbersAfterCreate() {
      autoNumbersAfterCreate( true );
   }

   /**
    * The value type of the field at the position.
    */
   public byte getType( int index ) {
      return getValue( index ).getType();
   }

   /**
    * The value type of the elements of the collection at the position (that of its first
    * element), else the field's own type.
    */
   public byte getDefaultType( int index ) {
      Value value = getValue( index );
      if( value.getType() == Value.TYPE_COLLECTION && value.collectionValue().size() > 0 ) {
         return value.collectionValue().get( 0 ).getType();
      }
      return value.getType();
   }

   /**
    * The value of the field at the position.
    */
   public Value getValue( int index ) {
      return getValue( getName( index ) );
   }

   public void setValue( int index, Value value ) {
      setValue( getName( index ), value );
   }

   public void setValue( int index, String value ) {
      setValue( getName( index ), new Value( value ) );
   }

   public void setValue( int index, DateTime value ) {
      setValue( getName( index ), new Value( value ) );
   }

   public void setValue( int index, double value ) {
      setValue( getName( index ), new Value( value ) );
   }

   public void setValue( int index, DocumentLink value ) {
      setValue( getName( index ), new Value( value ) );
   }

   public void setValue( int index, ValueList value ) {
      setValue( getName( index ), Value.create( value ) );
   }

   /**
    * The type, state and every field with its value, one a line, and the validity's messages.
    */
   public String debug() {
      StringBuffer text = new StringBuffer( type + " (" + getChangeState() + ")\n" );
      for( Iterator i = values.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry e = (Map.Entry) i.next();
         Value value = (Value) e.getValue();
         text.append( e.getKey() ).append( " [" ).append( Value.typeName( value.getType() ) ).append( "] = " ).append( value ).append( '\n' );
      }
      if( validity != null ) {
         text.append( validity.getComment() );
      }
      return text.toString();
   }

   /** True if the document may be saved as it is (no error in its validity). */
   public boolean isValid() {
      return validity == null || validity.isSaveable();
   }

   /**
    * A new document for the field: for a field whose property AllowedDocumentType names the type
    * of its documents, one of that type, whose link field named by the field's property BackLink
    * points here (the collection holds it once it is stored); else a new document of the type of
    * that name, in the same application.
    */
   public Document createNew( String name ) {
      DocumentField field = getField( name );
      String childType = field == null ? null : field.getAllowedDocumentType();
      if( childType == null ) {
         return getApplication().create( name );
      }
      Document child = getApplication().create( childType );
      Value backLink = getProperty( name, "BackLink", field.getProperty( "BackLink" ) );
      if( backLink != null && !backLink.isNull() ) {
         child.setValue( backLink.stringValue(), new Value( createDocumentLink() ) );
      }
      return child;
   }

   public void setValidity( DocumentValidity validity ) {
      this.validity = validity;
   }

   /**
    * The change state as shown to a user.
    */
   public com.cyteto.v20.locale.LocalizedString getStateValue() {
      return new com.cyteto.v20.locale.LocalizedString( "DocumentState", getChangeState().name() );
   }

   /**
    * The colour the change state is shown in: green while new, yellow while changed, none once
    * stored as it is.
    */
   public java.awt.Color getStateColor() {
      switch( getChangeState() ) {
         case New:
         case NeedInsert:
            return java.awt.Color.GREEN;
         case NeedUpdate:
            return java.awt.Color.YELLOW;
         default:
            return null;
      }
   }

   /**
    * Brings the key figures the document holds up to date (the fields whose property Figure names
    * a figure, see recalculateFigure); true when a value changed.
    */
   public boolean recalculateFigures( com.cyteto.v20.figures.FigureAgeDefinition age, boolean onlyVisible,
         boolean recalculateOutdated ) {
      boolean changed = false;
      for( Object field : new ArrayList( fieldProperties.keySet() ) ) {
         changed |= recalculateFigure( (String) field, age, onlyVisible, true, recalculateOutdated );
      }
      return changed;
   }

   /**
    * Computes the key figure of the field (its property Figure names the figure, e.g.
    * "Time.Tracked.Project") over all time with the sub-documents, by the figures manager, and
    * sets the field to it; true when the value changed. With onlyVisible an invisible field is
    * left as it is; store false keeps the result out of the manager's store; recalculateOutdated
    * false takes a stored result however old. A field without a registered figure keeps its value.
    */
   public boolean recalculateFigure( String field, com.cyteto.v20.figures.FigureAgeDefinition maxAge, boolean onlyVisible,
         boolean store, boolean recalculateOutdated ) {
      Value figure = getProperty( field, "Figure" );
      com.cyteto.v20.figures.FiguresManager figuresManager = getApplication() == null ? null : getApplication().getFiguresManager();
      if( figure == null || figure.isNull() || figuresManager == null || ( onlyVisible && !isVisible( field ) ) ) {
         return false;
      }
      com.cyteto.v20.figures.Result result;
      try {
         result = figuresManager.getFigure( getApplication().getClientId(), figuresManager.getId( figure.stringValue() ),
               com.cyteto.v20.figures.base.BasicParam.total( this, false ), maxAge, true, store, recalculateOutdated );
      }
      catch( com.cyteto.v20.figures.exceptions.InvalidIdException ex ) {
         return false;
      }
      if( result == null ) {
         return false;
      }
      Value value = result.getValue().getValue();
      boolean changed = !value.equals( getValue( field ) );
      setValue( field, value );
      return changed;
   }

   /** The document's caption (see getCaption). */
   public String toString() {
      return getCaption();
   }

}
