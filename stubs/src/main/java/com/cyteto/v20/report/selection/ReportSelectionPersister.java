// Stand-in for the platform's report framework (not in this repository): keeps the report
// selections as "ReportSelection" documents (key field ReportSelection = name; DocumentTypes and
// Reports: parallel lists, an empty report name meaning the default report).
package com.cyteto.v20.report.selection;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.report.ReportDefinitionAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportSelectionPersister {

   private final Application application;
   private Map<String, ReportSelection> selections;

   public ReportSelectionPersister( Application application ) {
      this.application = application;
   }

   /** Reads the stored selections again on next use. */
   public synchronized void reload() {
      selections = null;
   }

   /** The stored selection of that name, null when there is none. */
   public synchronized ReportSelection find( String name ) {
      return selections().get( name );
   }

   /** The stored selections whose document types all are among the given ones. */
   public synchronized List<ReportSelection> findSelections( Set<String> documentTypes ) {
      List<ReportSelection> result = new ArrayList<>();
      for( ReportSelection selection : selections().values() ) {
         boolean fits = selection.size() > 0;
         for( int i = 0; fits && i < selection.size(); ++i ) {
            fits = documentTypes.contains( selection.getSelectionEntry( i ).getDocumentType() );
         }
         if( fits ) {
            result.add( selection );
         }
      }
      return result;
   }

   private Map<String, ReportSelection> selections() {
      if( selections == null ) {
         selections = new LinkedHashMap<>();
         Datastore datastore = application.getDefaultDatastore();
         if( datastore != null ) {
            Query query = new Query();
            query.setDocumentType( "ReportSelection" );
            CollectionDocument stored = datastore.query( query );
            for( int i = 0; i < stored.getDocumentCount(); ++i ) {
               StoredSelection selection = new StoredSelection( stored.getDocument( i ) );
               selections.put( selection.getName(), selection );
            }
         }
      }
      return selections;
   }

   private static class StoredSelection implements ReportSelection {

      private final String name;
      private final List<ReportSelectionEntry> entries = new ArrayList<>();

      StoredSelection( Document document ) {
         name = document.stringValue( "ReportSelection" );
         ValueList types = document.hasValue( "DocumentTypes" ) ? document.collectionValue( "DocumentTypes" ) : new ValueList();
         ValueList reports = document.hasValue( "Reports" ) ? document.collectionValue( "Reports" ) : new ValueList();
         for( int i = 0; i < types.size(); ++i ) {
            String report = i < reports.size() && !reports.get( i ).isNull() ? reports.get( i ).stringValue() : null;
            entries.add( new ReportSelectionEntry( types.get( i ).stringValue(), new ReportDefinitionAdapter( report ) ) );
         }
      }

      public String getName() {
         return name;
      }

      public int size() {
         return entries.size();
      }

      public ReportSelectionEntry getSelectionEntry( int index ) {
         return entries.get( index );
      }
   }
}
