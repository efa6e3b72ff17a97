package de.norvovex.calendar.gui5;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.J;

import de.norvovex.calendar.TeamCalendar2Config;
import de.norvovex.calendar.TeamCalendarData;

import java.util.Calendar;
import java.util.Date;

/**
 * The datastore "TeamCalendar" of an application. Its documents are the team calendar entries
 * (type "Entry"): one per document of a configured entry type (TeamCalendar2Type: Type, Start, End,
 * User, Check) and employee in its user field, read through {@link TeamCalendarData}. An entry
 * holds Type, Start, End, Title, Check, Employee, User (all employees of the document), Link (the
 * document) and each field F of the document as "Type_F"; storing an entry stores its document.
 */
public class TeamCalendarDatastore implements Datastore, ApplicationComponent {

   public static final String NAME = "TeamCalendar";

   public static final String ENTRY = "Entry";

   /**
    * Joins the document link and the employee in an entry key; getDocument splits at the first
    * occurrence.
    */
   private static final String SEPARATOR = "|";

   private final Application application;

   private boolean actions = true;

   public TeamCalendarDatastore( Application application ) {
      this.application = application;
   }

   /**
    * The team calendar datastore of the application, added to its datastores on first use.
    */
   public static synchronized TeamCalendarDatastore getInstance( Application application ) {
      Datastore datastore = application.getDatastore( NAME );
      // A registered datastore is reused only when it belongs to this very application instance.
      if ( datastore instanceof TeamCalendarDatastore
           && ( (TeamCalendarDatastore) datastore ).application == application ) {
         return (TeamCalendarDatastore) datastore;
      }
      TeamCalendarDatastore instance = application.getComponentOfType( TeamCalendarDatastore.class );
      if ( instance == null || instance.application != application ) {
         instance = new TeamCalendarDatastore( application );
      }
      // Also registers a component found by type, so later calls find it in the first step.
      application.addDatastore( instance );
      return instance;
   }

   @Override
   public String getName() {
      return NAME;
   }

   @Override
   public Application getApplication() {
      return application;
   }

   private TeamCalendar2Config getCalendarConfig() {
      return application.getComponentOfType( TeamCalendar2Config.class );
   }

   /**
    * A new, unsaved entry from start to end for the users, the first of them its employee; its
    * type is preset when exactly one type may be created.
    *
    * @throws DataNotFoundException when the first user is not stored
    * @throws AccessException when the first user may not be read
    */
   public Document createNewEntry( Application application, Date start, Date end, ValueList users )
      throws DataNotFoundException, AccessException {
      Document entry = application.create( NAME, ENTRY );
      entry.setValue( "Start", new Value( new DateTime( start ) ) );
      entry.setValue( "End", new Value( new DateTime( end ) ) );
      entry.setValue( "User", new Value( new ValueList( users ) ) );
      // With no users, the entry has no Employee.
      if ( !users.isEmpty() ) {
         Document employee = application.getDocument( users.get( 0 ).documentLinkValue() );
         entry.setValue( "Employee", new Value( employee.createDocumentLink() ) );
      }
      String type = null;
      int createable = 0;
      for ( Document typeConfig : getCalendarConfig().getAvailableTypes().values() ) {
         if ( typeConfig.booleanValue( "Createable" ) ) {
            type = typeConfig.stringValue( "Type" );
            createable++;
         }
      }
      // With two or more createable types, Type stays empty for the user to choose; type then
      // holds only the last one seen.
      if ( createable == 1 ) {
         entry.setValue( "Type", new Value( type ) );
      }
      return entry;
   }

   /**
    * Fills the entry with the values a new document of its (new) type starts with; start, end and
    * users stay.
    */
   public void changeEntryType( Document entry ) {
      if ( entry.getValue( "Type" ).isNull() ) {
         return;
      }
      // The entry's start, end, users and check are written into the document first, so copying
      // back keeps them. Passing false leaves Link and the key unchanged.
      Document internal = createInternal( entry );
      setEntryFieldValues( internal, entry, false );
   }

   /**
    * The document of the entry with the entry's values: the stored one when the entry links to
    * it, else a new one of the entry's type.
    */
   public static Document createInternal( Document entry ) {
      Application application = entry.getApplication();
      Document typeConfig = getInstance( application ).getTypeConfig( entry.stringValue( "Type" ) );
      Document internal = null;
      DocumentLink link = entry.documentLinkValue( "Link" );
      // A missing or unreadable linked document is replaced by a new one of the entry's type.
      if ( link != null && !link.isNull() ) {
         try {
            internal = application.getDocument( link );
         } catch ( DataNotFoundException ex ) {
            internal = null;
         } catch ( AccessException ex ) {
            internal = null;
         }
      }
      if ( internal == null ) {
         internal = application.create( entry.stringValue( "Type" ) );
      }
      // For an unknown type, the document gets none of the entry's values.
      if ( typeConfig != null ) {
         setInternalFieldValues( entry, internal, typeConfig );
      }
      return internal;
   }

   /**
    * Copies the document's values into the entry; with withLink also the link to the document and
    * the entry's key.
    */
   public static void setEntryFieldValues( Document internal, Document entry, boolean withLink ) {
      String type = internal.getType();
      Document typeConfig = getInstance( internal.getApplication() ).getTypeConfig( type );
      entry.setValue( "Type", new Value( type ) );
      for ( Object name : internal.getFieldNames() ) {
         // Every document field F becomes "Type_F"; setInternalFieldValues strips the prefix
         // again.
         entry.setValue( type + "_" + name, internal.getValue( (String) name ) );
      }
      if ( typeConfig != null ) {
         String start = typeConfig.stringValue( "Start" );
         // Without an End field, End takes the document's start value.
         String end = J.isEmpty( typeConfig.stringValue( "End" ) ) ? start : typeConfig.stringValue( "End" );
         entry.setValue( "Start", internal.getValue( start ) );
         entry.setValue( "End", internal.getValue( end ) );
         entry.setValue( "User", new Value( getUsers( internal, typeConfig ) ) );
         String check = typeConfig.stringValue( "Check" );
         // Check is false when no check field is configured.
         entry.setValue( "Check", new Value( !J.isEmpty( check ) && internal.booleanValue( check ) ) );
      }
      entry.setValue( "Title", new Value( internal.getCaption() ) );
      if ( withLink ) {
         DocumentLink link = internal.createDocumentLink();
         entry.setValue( "Link", new Value( link ) );
         // Employee must be set before this call, because the key is built from it.
         Value employee = entry.getValue( "Employee" );
         // For example, link L and employee E give the key "L|E"; without an employee, the key is
         // just "L".
         entry.setValue( ENTRY, new Value( link + ( employee.isNull() ? "" : SEPARATOR + employee.stringValue() ) ) );
         if ( internal.has( "LastModified" ) ) {
            entry.setValue( "LastModified", internal.getValue( "LastModified" ) );
         }
      }
   }

   /**
    * Copies the entry's start, end, users, check and "Type_F" values into the document.
    */
   private static void setInternalFieldValues( Document entry, Document internal, Document typeConfig ) {
      String type = typeConfig.stringValue( "Type" );
      for ( Object name : entry.getFieldNames() ) {
         String field = (String) name;
         if ( field.startsWith( type + "_" ) ) {
            // For type "Task", "Task_Name" goes to field "Name"; fields with another type's prefix
            // are ignored.
            internal.setValue( field.substring( type.length() + 1 ), entry.getValue( field ) );
         }
      }
      String start = typeConfig.stringValue( "Start" );
      // A null Start or End in the entry leaves the document's value as it is.
      if ( !J.isEmpty( start ) && !entry.getValue( "Start" ).isNull() ) {
         internal.setValue( start, entry.getValue( "Start" ) );
      }
      String end = typeConfig.stringValue( "End" );
      if ( !J.isEmpty( end ) && !entry.getValue( "End" ).isNull() ) {
         internal.setValue( end, entry.getValue( "End" ) );
      }
      String user = typeConfig.stringValue( "User" );
      ValueList users = new ValueList();
      for ( Value value : entry.collectionValue( "User" ) ) {
         // the REST API names the employees by their keys
         users.add( value.getType() == Value.TYPE_DOCUMENT_LINK ? value : new Value( new DocumentLink( "Default", "Employee", value ) ) );
      }
      // Replaces the entry's own User list with the links, so the entry and the document name the
      // same employees.
      entry.setValue( "User", new Value( users ) );
      if ( !J.isEmpty( user ) && !users.isEmpty() ) {
         // A collection field takes all users; a single field takes only the first. With no users,
         // the field is left unchanged.
         if ( internal.getValue( user ).getType() == Value.TYPE_COLLECTION ) {
            internal.setValue( user, new Value( new ValueList( users ) ) );
         } else {
            internal.setValue( user, users.get( 0 ) );
         }
      }
      String check = typeConfig.stringValue( "Check" );
      if ( !J.isEmpty( check ) && !entry.getValue( "Check" ).isNull() ) {
         internal.setValue( check, entry.getValue( "Check" ) );
      }
   }

   private static ValueList getUsers( Document internal, Document typeConfig ) {
      ValueList users = new ValueList();
      String field = typeConfig.stringValue( "User" );
      if ( !J.isEmpty( field ) ) {
         Value value = internal.getValue( field );
         // Both a collection field and a single field give a list, empty when the field is null.
         if ( value.getType() == Value.TYPE_COLLECTION ) {
            users.addAll( value.collectionValue() );
         } else if ( !value.isNull() ) {
            users.add( value );
         }
      }
      return users;
   }

   /**
    * The first configured type of that document type, null for an unknown one.
    */
   private Document getTypeConfig( String type ) {
      // An empty type returns null without asking the configuration.
      return J.isEmpty( type ) ? null : getCalendarConfig().getConfig( type );
   }

   /**
    * Plans the share of the day for the job the entry shows.
    */
   public void setStaffing( Document entry, DateTime date, double relativePlannedTime ) {
      DocumentLink job = entry.documentLinkValue( "Link" );
      // Entries without a linked document are not planned.
      if ( job != null && !job.isNull() ) {
         new Staffing( application, date, date ).setPlanning( job, date, relativePlannedTime );
      }
   }

   /**
    * The entry of the key: the linked document's entry for the employee after the separator.
    */
   @Override
   public Document getDocument( DocumentLink link ) throws DatastoreException {
      String key = link.getKey().stringValue();
      int index = key == null ? -1 : key.indexOf( SEPARATOR );
      try {
         DocumentLink internalLink = new DocumentLink( index < 0 ? key : key.substring( 0, index ) );
         Document internal = application.getDocument( internalLink );
         Value employee = new Value( Value.TYPE_DOCUMENT_LINK );
         // A key ending in the separator gives an entry without an employee.
         if ( index >= 0 && index + 1 < key.length() ) {
            employee = new Value( new DocumentLink( key.substring( index + 1 ) ) );
         }
         return createEntry( internal, employee );
      } catch ( MalformedDocumentLinkException ex ) {
         throw new DataNotFoundException( "No team calendar entry " + link );
      } catch ( AccessException ex ) {
         // A document the user may not read is reported as not found.
         throw new DataNotFoundException( ex.getMessage() );
      }
   }

   private Document createEntry( Document internal, Value employee ) {
      Document entry = new Document( application );
      entry.setType( ENTRY );
      entry.setDatastore( this );
      // Set before the values are copied, because the key is built from Employee.
      entry.setValue( "Employee", employee );
      setEntryFieldValues( internal, entry, true );
      entry.setPersistent( true );
      // Called after all values are set, so filling the entry does not count as a change.
      entry.setUnchanged();
      return entry;
   }

   /**
    * Stores the entry's new document and makes the entry point at it.
    */
   @Override
   public void insert( Document entry ) throws DatastoreException {
      Document typeConfig = getTypeConfig( entry.stringValue( "Type" ) );
      // An unknown type fails before anything is stored.
      if ( typeConfig == null ) {
         throw new DatastoreException( "No team calendar type " + entry.stringValue( "Type" ) );
      }
      Document internal = application.create( typeConfig.stringValue( "Type" ) );
      setInternalFieldValues( entry, internal, typeConfig );
      // Saved before the entry's Link and key are built from the document.
      internal.save();
      // Must come before setEntryFieldValues, because the key is built from Employee.
      if ( entry.getValue( "Employee" ).isNull() && !entry.collectionValue( "User" ).isEmpty() ) {
         entry.setValue( "Employee", entry.collectionValue( "User" ).get( 0 ) );
      }
      setEntryFieldValues( internal, entry, true );
      TeamCalendarManager.changed( application.getClientId(), entry.collectionValue( "User" ) );
   }

   @Override
   public void update( Document entry ) throws DatastoreException {
      // The stored document's users are gathered before saving, so employees removed from it are
      // told as well.
      ValueList users = new ValueList();
      DocumentLink link = entry.documentLinkValue( "Link" );
      if ( link != null && !link.isNull() ) {
         try {
            Document stored = application.getDocument( link );
            Document storedConfig = getTypeConfig( stored.getType() );
            if ( storedConfig != null ) {
               users.addAll( getUsers( stored, storedConfig ) );
            }
         } catch ( DataNotFoundException ex ) {
            // no stored document: only the entry's users are told
         } catch ( AccessException ex ) {
            // not readable: only the entry's users are told
         }
      }
      Document internal = createInternal( entry );
      internal.save();
      setEntryFieldValues( internal, entry, true );
      users.addAll( entry.collectionValue( "User" ) );
      TeamCalendarManager.changed( application.getClientId(), users );
   }

   @Override
   public void delete( Document entry ) throws DatastoreException {
      try {
         // A missing document passes up as DataNotFoundException.
         Document internal = application.getDocument( entry.documentLinkValue( "Link" ) );
         internal.delete();
         // The users are told only after the delete succeeded.
         TeamCalendarManager.changed( application.getClientId(), entry.collectionValue( "User" ) );
      } catch ( AccessException ex ) {
         throw new DatastoreException( ex.getMessage() );
      }
   }

   /**
    * The entries of the employees named by the query ("Employee" = ..., or all employees) in the
    * span its Start/End conditions give, that meet all its conditions, sorted as it asks.
    */
   @Override
   public CollectionDocument query( Query query ) {
      ValueList employees = new ValueList();
      DateTime[] span = new DateTime[2];
      // Conditions only narrow what is loaded; matches below applies the whole query, including
      // its and/or structure.
      for ( int i = 0; i < query.size(); i++ ) {
         collect( query.get( i ), employees, span );
      }
      if ( employees.isEmpty() ) {
         // Without an Employee condition, all employees the query's access control lets it read
         // are loaded.
         for ( Document employee : application.perform( Query.create( query.getAccessControl(), "Employee" ) ) ) {
            employees.add( new Value( employee.createDocumentLink() ) );
         }
      }
      // A missing lower bound starts at the epoch; a missing upper bound ends 100 years from now.
      DateTime start = span[0] != null ? span[0] : new DateTime( new Date( 0 ) );
      DateTime end = span[1];
      if ( end == null ) {
         end = application.now();
         end.add( Calendar.YEAR, 100 );
      }
      TeamCalendar2Config config = getCalendarConfig();
      TeamCalendarData data = new TeamCalendarData( application, config );
      CollectionDocument result = new CollectionDocument( application );
      for ( Value employee : employees ) {
         // One call per employee, so a document with several employees gives one entry for each of
         // them.
         ValueList one = new ValueList();
         one.add( employee );
         for ( TeamCalendarData.Entry entry : data.get( one, config.getAllEntryTypes(), start, end ) ) {
            try {
               Document document = createEntry( application.getDocument( entry.getLink() ), employee );
               document.setValue( "Title", new Value( entry.getCaption() ) );
               // Called again after Title, so an unsaved change is not reported.
               document.setUnchanged();
               if ( query.matches( document, this ) ) {
                  result.addDocument( document );
               }
            } catch ( DataNotFoundException ex ) {
               // An entry whose document is gone is logged and left out.
               application.log( ex );
            } catch ( AccessException ex ) {
               // not readable for the user: left out
            }
         }
      }
      // Sorted only once all employees are gathered.
      result.sort( query::compare );
      return result;
   }

   /**
    * Gathers the employees and the span (start, end) the conditions name.
    */
   private static void collect( QueryExpression expression, ValueList employees, DateTime[] span ) {
      // Compound conditions are searched without regard to and/or; their children are read as if
      // they stood alone.
      if ( expression.getExpressions() != null ) {
         for ( QueryExpression child : expression.getExpressions() ) {
            collect( child, employees, span );
         }
         return;
      }
      String field = expression.getField();
      String operator = expression.getOperator();
      Value value = expression.getValue();
      if ( value == null || value.isNull() ) {
         return;
      }
      // Only equality names an employee; "!=" and other operators are ignored here.
      if ( "Employee".equals( field ) && ( operator.equals( "=" ) || operator.equals( "==" ) ) ) {
         employees.add( value.getType() == Value.TYPE_DOCUMENT_LINK ? value : new Value( value.documentLinkValue() ) );
      } else if ( "Start".equals( field ) && operator.startsWith( ">" ) ) {
         span[0] = value.dateTimeValue();
      } else if ( "End".equals( field ) && operator.startsWith( "<" ) ) {
         span[1] = value.dateTimeValue();
      }
   }

   @Override
   public void activateActions( boolean active ) {
      actions = active;
   }

   @Override
   public boolean actionsActivated() {
      return actions;
   }

   @Override
   public StopEvents stopEvents() {
      return new StopEvents( this );
   }

}
