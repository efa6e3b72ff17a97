// Stand-in for the platform's event log of workflows and documents: keeps the entries (shared by all instances)
// so that they can be read per document and cleaned up. Written from the application's callers.
package com.cyteto.v20.workflow.eventlog;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventLog implements ServerComponent
{
   /** One logged event. */
   public static class Entry
   {
      public final Date date = new Date();
      public final Object user;
      public final String type;
      public final String name;
      public final String description;
      public final DocumentLink document;
      public final Map<String, Value> values;

      Entry( Object user, String type, String name, String description, DocumentLink document,
         Map<String, Value> values )
      {
         this.user = user;
         this.type = type;
         this.name = name;
         this.description = description;
         this.document = document;
         this.values = values == null ? new HashMap<String, Value>() : values;
      }
   }

   private static final List<Entry> ENTRIES = new ArrayList<Entry>();

   public void reload()
   {
   }

   public void log( Object user, String userDescription, String type, String name, String description,
      String description2, String description3, DocumentLink document, Object accessRights,
      Map<String, Value> extraFieldValues )
   {
      String text = description;
      if ( description2 != null )
         text += "\n" + description2;
      if ( description3 != null )
         text += "\n" + description3;
      synchronized ( ENTRIES )
      {
         ENTRIES.add( new Entry( user, type, name, text, document, extraFieldValues ) );
      }
   }

   /** The entries about the document, oldest first. */
   public List<Entry> getEntries( DocumentLink document )
   {
      List<Entry> result = new ArrayList<Entry>();
      synchronized ( ENTRIES )
      {
         for ( Entry entry : ENTRIES )
            if ( document == null || document.equals( entry.document ) )
               result.add( entry );
      }
      return result;
   }

   /**
    * Removes the entries older than maxAge days (none when negative) and, per document, all but the newest
    * maxEventsPerDocument (no limit when negative).
    */
   public void cleanUp( Application application, int maxAge, int maxEventsPerDocument )
   {
      long limit = System.currentTimeMillis() - maxAge * 24L * 3600 * 1000;
      synchronized ( ENTRIES )
      {
         Map<DocumentLink, Integer> kept = new HashMap<DocumentLink, Integer>();
         for ( int i = ENTRIES.size() - 1; i >= 0; i-- )
         {
            Entry entry = ENTRIES.get( i );
            Integer count = kept.get( entry.document );
            count = count == null ? 1 : count + 1;
            kept.put( entry.document, count );
            if ( ( maxAge >= 0 && entry.date.getTime() < limit )
               || ( maxEventsPerDocument >= 0 && count > maxEventsPerDocument ) )
               ENTRIES.remove( i );
         }
      }
   }
}
