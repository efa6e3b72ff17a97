// Stand-in for the platform's document query com.cyteto.v20.datastore.Query (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds the stored documents of one type that meet all added expressions, in the order of the
 * sort fields.
 */
public class Query implements DocumentFinder {

   private String documentType;
   private String name;
   private String datastoreName;
   private String clientId;
   private boolean accessControl = true;
   private final List expressions = new ArrayList();
   private final List sortFields = new ArrayList();
   private final List sortAscending = new ArrayList();
   private final Map specialProperties = new HashMap();
   private Sorting sorting;
   private String freetext;
   private AllClients clientAccess;
   private Document context;

   public Query() {
   }

   /** The documents the query searches instead of a datastore (null: its datastore). */
   private com.cyteto.v20.document.CollectionDocument source;

   /** A query over the documents of the collection (all of them while it has no expressions). */
   public Query( com.cyteto.v20.document.CollectionDocument source ) {
      this.source = source;
   }

   public com.cyteto.v20.document.CollectionDocument getSource() {
      return source;
   }

   /** The documents the query looks among instead of a datastore (null: the datastore's). */
   private com.cyteto.v20.document.CollectionDocument documents;

   /** The documents the query looks among, null for a datastore's. */
   public com.cyteto.v20.document.CollectionDocument getDocuments() {
      return documents;
   }

   /** An empty query with the name it is stored and shown under. */
   public Query( String name ) {
      this.name = name;
   }

   /**
    * A copy of the query (see copy).
    */
   public Query( Query query ) {
      this();
      Query copy = query.copy();
      documentType = copy.documentType;
      datastoreName = copy.datastoreName;
      clientId = copy.clientId;
      accessControl = copy.accessControl;
      expressions.addAll( copy.expressions );
      sortFields.addAll( copy.sortFields );
      sortAscending.addAll( copy.sortAscending );
      specialProperties.putAll( copy.specialProperties );
      sorting = copy.sorting;
      documents = copy.documents;
      freetext = copy.freetext;
      clientAccess = copy.clientAccess;
      context = query.context;
   }

   /**
    * The document the query is run for: it then finds only documents with a field that links to it.
    */
   public void setContext( Document context ) {
      this.context = context;
   }

   /** The name the query is shown under. */
   public void setName( String name ) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * A query for documents of the given type, with access control on or off.
    */
   public static Query create( boolean accessControl, String documentType ) {
      Query query = new Query();
      query.setAccessControl( accessControl );
      query.setDocumentType( documentType );
      return query;
   }

   /**
    * A query for documents of the given type, with access control.
    */
   /**
    * A query for documents of the document's type whose fields equal each value the document holds
    * (empty values are left out).
    */
   public static Query buildQueryFromDocument( com.cyteto.v20.document.Document document ) {
      Query query = new Query();
      query.setDocumentType( document.getType() );
      for( java.util.Iterator<String> names = document.getNames(); names.hasNext(); ) {
         String name = names.next();
         com.cyteto.v20.document.Value value = document.getValue( name );
         if( value != null && !value.isNull() ) {
            query.add( exp( name, "=", value ) );
         }
      }
      return query;
   }

   public static Query create( String documentType ) {
      return create( true, documentType );
   }

   /**
    * A comparison; with operator "->" the value names the document type a link field joins.
    */
   public static QueryExpression exp( String field, String operator, Value value ) {
      return new QueryExpression( field, operator, value );
   }

   /**
    * A comparison, or with not its negation (true where the comparison is not).
    */
   public static QueryExpression exp( String field, String operator, Value value, boolean not ) {
      QueryExpression expression = new QueryExpression( field, operator, value );
      return not ? new QueryExpression( "not", new QueryExpression[] { expression } ) : expression;
   }

   public static QueryExpression exp( String field, String operator, String value ) {
      if( operator.trim().equals( "->" ) ) {
         return new QueryExpression( field, value );
      }
      return new QueryExpression( field, operator, new Value( value ) );
   }

   /**
    * A comparison of the given kind.
    */
   public static QueryExpression exp( String field, Comparator.Type comparator, Value value ) {
      switch( comparator ) {
         case NotEqual:
            return new QueryExpression( field, "!=", value );
         case LessOrEqual:
            return new QueryExpression( field, "<=", value );
         case GreaterOrEqual:
            return new QueryExpression( field, ">=", value );
         case ContainsText:
            return new QueryExpression( field, "~*", new Value( "%" + value.stringValue() + "%" ) );
         case ContainsElement:
            return new QueryExpression( field, "contains", value );
         case StartsWith:
            return new QueryExpression( field, "~*", new Value( value.stringValue() + "%" ) );
         default:
            return new QueryExpression( field, "=", value );
      }
   }

   /**
    * A join: the link field points at documents of the given type (LinksTo), or a comparison
    * with the text.
    */
   public static QueryExpression exp( String field, Comparator.Type comparator, String value ) {
      if( comparator == Comparator.Type.LinksTo ) {
         return new QueryExpression( field, value );
      }
      return exp( field, comparator, new Value( value ) );
   }

   /**
    * All three expressions; the flag is not used by the stand-in.
    */
   public static QueryExpression and( QueryExpression a, QueryExpression b, QueryExpression c, boolean unused ) {
      return and( a, b, c );
   }

   public static QueryExpression or( java.util.Collection<QueryExpression> expressions ) {
      return or( expressions.toArray( new QueryExpression[expressions.size()] ) );
   }

   public static QueryExpression and( java.util.List<QueryExpression> expressions ) {
      return and( expressions.toArray( new QueryExpression[expressions.size()] ) );
   }

   public static QueryExpression or( QueryExpression... expressions ) {
      return new QueryExpression( "or", expressions );
   }

   public static QueryExpression and( QueryExpression... expressions ) {
      return new QueryExpression( "and", expressions );
   }

   /**
    * Adds a document type to look in; the stand-in queries the first type set.
    */
   public void addType( String documentType ) {
      if( this.documentType == null ) {
         this.documentType = documentType;
      }
   }

   /**
    * The document types the query looks in.
    */
   public java.util.List<String> getDocumentTypes() {
      java.util.List<String> types = new java.util.ArrayList<String>();
      if( documentType != null ) {
         types.add( documentType );
      }
      return types;
   }

   public String getType() {
      return documentType;
   }

   public String getDatastore() {
      return datastoreName;
   }

   /**
    * The number of expressions.
    */
   public int size() {
      return expressions.size();
   }

   public QueryExpression get( int index ) {
      return (QueryExpression) expressions.get( index );
   }

   /**
    * Documents found twice are returned once (the stand-in never finds one twice).
    */
   public void setDistinct( boolean distinct ) {
      specialProperties.put( "Distinct", new Value( distinct ) );
   }

   /**
    * Finds only documents holding the text in any text field.
    */
   public void setFreetext( String text ) {
      this.freetext = text;
   }

   /** Adds the text to the free text the documents must hold. */
   public void addFreetext( String text ) {
      this.freetext = freetext == null || freetext.length() == 0 ? text : freetext + " " + text;
   }

   /** Whether text values are compared with case (kept as a hint for the datastore). */
   public void setCaseSensitive( boolean caseSensitive ) {
      specialProperties.put( "CaseSensitive", new Value( caseSensitive ) );
   }

   /** The number of document types the query looks in. */
   public int getTypeCount() {
      return getDocumentTypes().size();
   }

   /**
    * The field name as IDQL reads it: a plain name stays as it is, any other is quoted.
    */
   public static String escapedName( String name ) {
      if( name.matches( "[A-Za-z_][A-Za-z0-9_.]*" ) ) {
         return name;
      }
      return "\"" + name.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
   }

   public void setShowMarkedDocuments( boolean show ) {
      specialProperties.put( "ShowMarkedDocuments", new Value( show ) );
   }

   public void setDocumentType( String documentType ) {
      this.documentType = documentType;
   }

   public void setType( String documentType ) {
      setDocumentType( documentType );
   }

   public String getDocumentType() {
      return documentType;
   }

   public void setDatastore( String datastoreName ) {
      this.datastoreName = datastoreName;
   }

   public String getDatastoreName() {
      return datastoreName;
   }

   /**
    * Lets the query find the documents of all clients; the stand-in keeps all clients' documents
    * in one store, so every query does.
    */
   public void setClientAccess( AllClients access ) {
      this.clientAccess = access;
   }

   public void setClientId( String clientId ) {
      this.clientId = clientId;
   }

   public String getClientId() {
      return clientId;
   }

   public void setAccessControl( boolean accessControl ) {
      this.accessControl = accessControl;
   }

   public boolean getAccessControl() {
      return accessControl;
   }

   /**
    * A hint for the SQL datastore (e.g. fields to load at once); the stand-in loads whole
    * documents, so hints only are kept.
    */
   public void setSpecialProperty( String name, Value value ) {
      specialProperties.put( name, value );
   }

   /** The names of the special properties set. */
   public java.util.Iterator getSpecialPropertyNames() {
      return new java.util.ArrayList( specialProperties.keySet() ).iterator();
   }

   /** The hint of the name, or null. */
   public Value getSpecialProperty( String name ) {
      return (Value) specialProperties.get( name );
   }

   /**
    * Binds the application's variables ($name) into the query; the stand-in's stored queries hold
    * literal values only (no variables are parsed), so there is nothing to bind.
    */
   public void setApplicationVariables( com.cyteto.v20.application.Application application ) {
   }

   /**
    * A query of its own with the same type, datastore, access, expressions and sorting; adding
    * to the copy leaves this one as it is.
    */
   public Query copy() {
      Query query = new Query();
      query.documentType = documentType;
      query.datastoreName = datastoreName;
      query.clientId = clientId;
      query.accessControl = accessControl;
      query.expressions.addAll( expressions );
      query.sortFields.addAll( sortFields );
      query.sortAscending.addAll( sortAscending );
      query.specialProperties.putAll( specialProperties );
      query.sorting = sorting;
      query.freetext = freetext;
      query.clientAccess = clientAccess;
      query.documents = documents;
      return query;
   }

   /**
    * The query as IDQL text ("Type: condition AND ... SORT Field DESC, ..."), read back by
    * QueryManager.parse.
    */
   /**
    * The query as IDQL text in the names of the application's user; this host shows fields under
    * their own names, so as toIdql().
    */
   public String toIdql( com.cyteto.v20.application.Application application ) {
      return toIdql();
   }

   public String toIdql() {
      StringBuffer idql = new StringBuffer( documentType == null ? "" : documentType ).append( ":" );
      for( int i = 0; i < expressions.size(); i++ ) {
         idql.append( i == 0 ? " " : " AND " ).append( ((QueryExpression) expressions.get( i )).toIdql() );
      }
      for( int i = 0; i < sortFields.size(); i++ ) {
         idql.append( i == 0 ? " SORT " : ", " ).append( sortFields.get( i ) );
         idql.append( ((Boolean) sortAscending.get( i )).booleanValue() ? "" : " DESC" );
      }
      return idql.toString();
   }

   public void add( String field, String operator, Value value ) {
      add( exp( field, operator, value ) );
   }

   public void add( QueryExpression expression ) {
      expressions.add( expression );
   }

   public void add( String field, String operator, String value ) {
      add( exp( field, operator, value ) );
   }

   public void addQueryExpression( QueryExpression expression ) {
      add( expression );
   }

   /**
    * Orders the result by the sorting's fields (after those given by sort).
    */
   public void setSorting( Sorting sorting ) {
      this.sorting = sorting;
   }

   public void sort( String field, boolean ascending ) {
      sortFields.add( field );
      sortAscending.add( Boolean.valueOf( ascending ) );
   }

   public void ascend( String field ) {
      sort( field, true );
   }

   public void descend( String field ) {
      sort( field, false );
   }

   /**
    * Whether the stored document meets every expression; joined documents are read from the
    * given datastore.
    */
   public boolean matches( final Document document, final Datastore datastore ) {
      if( freetext != null && freetext.length() > 0 ) {
         boolean found = false;
         for( Object name : document.getFieldNames() ) {
            String text = document.getValue( (String) name ).stringValue();
            found |= text != null && text.toLowerCase().contains( freetext.toLowerCase() );
         }
         if( !found ) {
            return false;
         }
      }
      if( context != null ) {
         boolean linked = false;
         DocumentLink contextLink = context.createDocumentLink();
         for( Object name : document.getFieldNames() ) {
            linked |= contextLink.equals( document.getValue( (String) name ).documentLinkValue() );
         }
         if( !linked ) {
            return false;
         }
      }
      final Map joined = new HashMap();
      joined.put( document.getType(), document );
      QueryExpression.Fields fields = new QueryExpression.Fields() {
         public Value get( String field ) {
            int dot = field.lastIndexOf( '.' );
            if( dot < 0 ) {
               return document.getValue( field );
            }
            Document source = (Document) joined.get( field.substring( 0, dot ) );
            if( source == null ) {
               // a path along the document's link fields: Job.Employee is the Employee of the linked job
               source = follow( document, field.substring( 0, dot ), datastore );
            }
            return source == null ? new Value( Value.TYPE_STRING ) : source.getValue( field.substring( dot + 1 ) );
         }
      };
      for( Iterator i = flat( expressions ).iterator(); i.hasNext(); ) {
         QueryExpression expression = (QueryExpression) i.next();
         if( expression.isJoin() ) {
            DocumentLink link = fields.get( expression.getField() ).documentLinkValue();
            Document target = null;
            if( link != null && !link.isNull() && datastore != null ) {
               try {
                  target = datastore.getDocument( link );
               }
               catch( DatastoreException ex ) {
                  target = null;
               }
            }
            if( target == null ) {
               return false;
            }
            joined.put( expression.getJoinType(), target );
         }
         else if( !expression.matches( fields ) ) {
            return false;
         }
      }
      return true;
   }

   /** The document at the end of the path of link fields from the document; null where a link is empty or gone. */
   private static Document follow( Document document, String path, Datastore datastore ) {
      for( String name : path.split( "\\." ) ) {
         DocumentLink link = document.hasValue( name ) ? document.getValue( name ).documentLinkValue() : null;
         if( link == null || link.isNull() || datastore == null ) {
            return null;
         }
         try {
            document = datastore.getDocument( link );
         }
         catch( DatastoreException ex ) {
            return null;
         }
      }
      return document;
   }

   /**
    * The expressions with each and-group in place of its conditions, so that a join in a group
    * joins as one given alone.
    */
   private static List flat( List expressions ) {
      List flat = new ArrayList();
      for( Iterator i = expressions.iterator(); i.hasNext(); ) {
         QueryExpression expression = (QueryExpression) i.next();
         if( "and".equals( expression.getOperator() ) && expression.getExpressions() != null ) {
            flat.addAll( flat( expression.getExpressions() ) );
         }
         else {
            flat.add( expression );
         }
      }
      return flat;
   }

   /**
    * Orders documents by the sort fields.
    */
   public int compare( Document a, Document b ) {
      for( int i = 0; i < sortFields.size(); i++ ) {
         String field = (String) sortFields.get( i );
         int c = a.getValue( field ).compareTo( b.getValue( field ) );
         if( c != 0 ) {
            return ((Boolean) sortAscending.get( i )).booleanValue() ? c : -c;
         }
      }
      return sorting == null ? 0 : sorting.getComparator( null ).compare( a, b );
   }

}
