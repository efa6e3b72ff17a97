// Stand-in for the platform's named queries com.cyteto.v20.datastore.QueryManager (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.DateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The queries stored under a name: each is a "StoredQuery" document in the application's default
 * datastore with the fields "Name" and "DocumentType" (the query finds the documents of that type),
 * or "Query" (the IDQL text of the query).
 */
public class QueryManager {

   private final Application application;

   /** The queries added at run time, by client and name. */
   private static final java.util.Map<String, Query> ADDED = new java.util.concurrent.ConcurrentHashMap<String, Query>();

   public QueryManager( Application application ) {
      this.application = application;
   }

   /**
    * Tells that the document changed. The stand-in keeps no query results: every query is
    * performed on the datastore when asked, so the next one sees the change.
    */
   public void wasChanged( Document document ) {
   }

   /**
    * A new query stored under that name, or null where none is.
    */
   public Query getQuery( String clientId, String name ) {
      Query added = ADDED.get( clientId + "/" + name );
      if( added != null ) {
         return new Query( added );
      }
      Query find = Query.create( false, "StoredQuery" );
      find.setAccessControl( false );
      find.add( Query.exp( "Name", "=", new Value( name ) ) );
      CollectionDocument stored = application.performQuery( find );
      if( stored.getDocumentCount() == 0 ) {
         return null;
      }
      Document query = stored.getDocument( 0 );
      if( query.hasValue( "Query" ) && query.stringValue( "Query" ) != null ) {
         try {
            return parse( query.stringValue( "Query" ), application, false );
         } catch( ParseException ex ) {
            application.log( ex );
            return null;
         }
      }
      return Query.create( false, query.stringValue( "DocumentType" ) );
   }

   /**
    * Stores the query under its name for the client (until the server stops).
    */
   public void addQuery( String clientId, Query query ) {
      ADDED.put( clientId + "/" + query.getName(), query );
   }

   /**
    * The documents the query stored under that name finds, or null where none is stored.
    */
   public CollectionDocument getQueryResult( Application application, String name, boolean useAccessControl, Document context ) {
      Query query = getQuery( application.getClientId(), name );
      if( query == null ) {
         return null;
      }
      query.setAccessControl( useAccessControl );
      return application.performQuery( query );
   }

   /**
    * The query the IDQL text describes, with access control on or off.
    */
   /** The query the IDQL text describes, with access control. */
   public static Query parse( String idql, Application application ) throws ParseException {
      return parse( idql, application, true );
   }

   /**
    * The stored IDQL query of that name (an "IDQLQuery" document of the datastore "Settings", else
    * of the default one); null if there is none.
    */
   public static Document getIdqlQueryDocument( Application application, String name ) {
      Query query = Query.create( true, "IDQLQuery" );
      query.add( "Name", "=", new com.cyteto.v20.document.Value( name ) );
      CollectionDocument found = application.getDatastore( "Settings" ) != null
         ? application.perform( query, "Settings" ) : application.perform( query );
      return found.getDocumentCount() == 0 ? null : found.getDocument( 0 );
   }

   /** The IDQL text (field Query) of the stored IDQL query of that name; null if there is none. */
   public static String getIdqlQuery( Application application, String name ) {
      Document document = getIdqlQueryDocument( application, name );
      return document == null ? null : document.stringValue( "Query" );
   }

   /** The query of an IDQL query document (its field Query) as a timed action runs it: without access control. */
   public static Query getTimedActionQuery( Document idqlDocument ) throws ParseException {
      return parse( idqlDocument.stringValue( "Query" ), idqlDocument.getApplication(), false );
   }

   /**
    * The result written to one file in the format of the IDQL query document (field Format: CSV as
    * separated values, else an HTML table), one row per document, one column per field of the type.
    */
   public static com.cyteto.v20.util.Fileset createResultFileset( Document idqlDocument, CollectionDocument result, String type )
      throws java.io.IOException {
      boolean csv = "CSV".equalsIgnoreCase( idqlDocument.stringValue( "Format" ) );
      String name = idqlDocument.hasValue( "Name" ) && idqlDocument.stringValue( "Name" ) != null ? idqlDocument.stringValue( "Name" ) : type;
      java.io.File file = new java.io.File( java.nio.file.Files.createTempDirectory( "query" ).toFile(),
         com.cyteto.v20.util.StringUtils.purifyFileName( name ) + ( csv ? ".csv" : ".html" ) );
      java.util.Set<String> fields = new java.util.LinkedHashSet<String>();
      for( Document document : result ) {
         for( java.util.Iterator<String> names = document.getNames(); names.hasNext(); ) {
            fields.add( names.next() );
         }
      }
      StringBuilder text = new StringBuilder( csv ? "" : "<html><body><table>\n" );
      text.append( row( new ArrayList<Object>( fields ), csv, true ) );
      for( Document document : result ) {
         List<Object> cells = new ArrayList<Object>();
         for( String field : fields ) {
            cells.add( document.hasValue( field ) ? document.getValue( field ) : null );
         }
         text.append( row( cells, csv, false ) );
      }
      text.append( csv ? "" : "</table></body></html>\n" );
      java.nio.file.Files.write( file.toPath(), text.toString().getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
      com.cyteto.v20.util.Fileset files = new com.cyteto.v20.util.Fileset( false );
      files.add( file );
      return files;
   }

   private static String row( List<Object> cells, boolean csv, boolean head ) {
      StringBuilder row = new StringBuilder( csv ? "" : "<tr>" );
      for( int i = 0; i < cells.size(); i++ ) {
         Object cell = cells.get( i );
         String text = cell == null || ( cell instanceof Value && ( (Value) cell ).isNull() ) ? "" : cell.toString();
         if( csv ) {
            row.append( i > 0 ? ";" : "" ).append( '"' ).append( text.replace( "\"", "\"\"" ) ).append( '"' );
         }
         else {
            row.append( head ? "<th>" : "<td>" ).append( com.cyteto.v20.util.HtmlUtils.filterHtml( text ) ).append( head ? "</th>" : "</td>" );
         }
      }
      return row.append( csv ? "\n" : "</tr>\n" ).toString();
   }

   public static Query parse( String idql, Application application, boolean accessControl ) throws ParseException {
      Parser parser = new Parser( idql == null ? "" : idql );
      String type = parser.next();
      parser.expect( ":" );
      Query query = Query.create( accessControl, type );
      if( parser.more() && !parser.peekIs( "SORT" ) ) {
         query.add( parser.or() );
      }
      if( parser.more() ) {
         parser.expect( "SORT" );
         do {
            String field = parser.next();
            boolean ascending = true;
            if( parser.peekIs( "DESC" ) || parser.peekIs( "ASC" ) ) {
               ascending = parser.next().equalsIgnoreCase( "ASC" );
            }
            query.sort( field, ascending );
         } while( parser.more() && parser.peekIs( "," ) && parser.next() != null );
      }
      if( parser.more() ) {
         throw new ParseException( "Unexpected " + parser.peek() );
      }
      return query;
   }

   private static class Parser {


      private static final Pattern TOKEN = Pattern.compile(
         "\\s*(\"(?:\\\\.|[^\"\\\\])*\"|#[^#]*#|<[^<>]*/[^<>]*>|->|==|!=|<>|<=|>=|~\\*|[=<>~(),:]|[A-Za-z_][A-Za-z0-9_.]*|-?[0-9]+(?:\\.[0-9]+)?)" );

      private final List<String> tokens = new ArrayList<String>();
      private int position;

      Parser( String idql ) throws ParseException {
         Matcher matcher = TOKEN.matcher( idql );
         int end = 0;
         while( matcher.find() && matcher.start() == end ) {
            tokens.add( matcher.group( 1 ) );
            end = matcher.end();
         }
         if( idql.substring( end ).trim().length() > 0 ) {
            throw new ParseException( "Cannot read IDQL at: " + idql.substring( end ) );
         }
      }

      private QueryExpression or() throws ParseException {
         List<QueryExpression> terms = new ArrayList<QueryExpression>();
         terms.add( and() );
         while( peekIs( "OR" ) ) {
            next();
            terms.add( and() );
         }
         return terms.size() == 1 ? terms.get( 0 ) : new QueryExpression( false, terms );
      }

      private QueryExpression and() throws ParseException {
         List<QueryExpression> factors = new ArrayList<QueryExpression>();
         factors.add( factor() );
         while( peekIs( "AND" ) ) {
            next();
            factors.add( factor() );
         }
         return factors.size() == 1 ? factors.get( 0 ) : new QueryExpression( true, factors );
      }

      private QueryExpression factor() throws ParseException {
         if( peekIs( "(" ) ) {
            next();
            QueryExpression expression = or();
            expect( ")" );
            return expression;
         }
         String field = next();
         String operator = next();
         if( operator.equals( "->" ) ) {
            return Query.exp( field, "->", next() );
         }
         if( !operator.matches( "=|==|!=|<>|<|<=|>|>=|~|~\\*" ) && !operator.equalsIgnoreCase( "LIKE" )
            && !operator.equalsIgnoreCase( "CONTAINS" ) ) {
            throw new ParseException( "Unknown operator " + operator );
         }
         return Query.exp( field, operator.toLowerCase(), literal( next() ) );
      }

      private static Value literal( String token ) throws ParseException {
         if( token.startsWith( "\"" ) ) {
            return new Value( token.substring( 1, token.length() - 1 ).replaceAll( "\\\\(.)", "$1" ) );
         }
         if( token.startsWith( "#" ) ) {
            String text = token.substring( 1, token.length() - 1 ).trim();
            String[] formats = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
            for( String format : formats ) {
               try {
                  java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat( format );
                  parser.setLenient( false );
                  if( text.length() == format.length() ) {
                     return new Value( new DateTime( parser.parse( text ) ) );
                  }
               } catch( java.text.ParseException ex ) {
                  // try the next format
               }
            }
            throw new ParseException( "Not a date: " + token );
         }
         if( token.startsWith( "<" ) && token.length() > 2 ) {
            try {
               return new Value( new DocumentLink( token.substring( 1, token.length() - 1 ) ) );
            } catch( MalformedDocumentLinkException ex ) {
               throw new ParseException( ex.getMessage() );
            }
         }
         if( token.equalsIgnoreCase( "null" ) ) {
            return new Value( Value.TYPE_STRING );
         }
         if( token.equalsIgnoreCase( "true" ) || token.equalsIgnoreCase( "false" ) ) {
            return new Value( Boolean.parseBoolean( token ) );
         }
         if( token.matches( "-?[0-9]+" ) ) {
            return new Value( Long.parseLong( token ) );
         }
         if( token.matches( "-?[0-9]+\\.[0-9]+" ) ) {
            return new Value( Double.parseDouble( token ) );
         }
         throw new ParseException( "Not a value: " + token );
      }

      private boolean more() {
         return position < tokens.size();
      }

      private String peek() {
         return tokens.get( position );
      }

      private boolean peekIs( String token ) {
         return more() && peek().equalsIgnoreCase( token );
      }

      private String next() throws ParseException {
         if( !more() ) {
            throw new ParseException( "Unexpected end of the query" );
         }
         return tokens.get( position++ );
      }

      private void expect( String token ) throws ParseException {
         if( !next().equalsIgnoreCase( token ) ) {
            throw new ParseException( "Expected " + token + " at " + tokens.get( position - 1 ) );
         }
      }

   }

}
