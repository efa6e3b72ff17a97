/*
 * Drives the working time import as a full replacement from the oldest imported date onward. The
 * parser turns Date text into date values. ZeusTimesMatcher and ZeusTimesConverter then look up
 * and build the documents. The validator records every saveable document in a WTCache, keyed by
 * Employee, Date and Presence, which also tracks the oldest date. onImport queries all WorkingTime
 * documents from that date on and deletes every one whose key was not cached. Validation must
 * therefore have run for every imported document before onImport, or valid entries would be
 * deleted.
 */
package de.norvovex.importer.zeus;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.importer.Converter;
import de.norvovex.importer.ImportData;
import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;
import de.norvovex.importer.Parser;
import de.norvovex.importer.Validator;
import de.norvovex.importer.reader.CsvReader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZeusTimesImporter extends Importer
{
	
	
	
    /**
     * Shared between the validator, which fills it, and onImport, which reads it; it lives as long
     * as this importer instance.
     */
    WTCache wtCache = new WTCache();

    String[] cols = new String[]{ "PersonalNumber",
    							  "Date",
    							  "Time" };

    /**
     * Month comes first; text in another order either fails to parse or is read with day and month
     * swapped.
     */
    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	public ZeusTimesImporter( Application application, Logger logger )
	{
		super( application, logger );
	}

   protected Parser createParser( )
   {
	  CsvReader csvReader = new CsvReader( 0, '|' );
	  csvReader.setNames( cols );

      return new Parser( csvReader ) 
      {
         protected ImportData prepareTable( List<Map<String, Value>> table ) 
         {
        	 for (Map<String, Value> r : table ) 
        	 {
        		 Value dateValue = r.get("Date");
        		 if (! J.isNull( dateValue ))
        		 {
        			 String dateString = dateValue.stringValue();
        			 try 
        			 {
        				// A parse failure is logged and the row keeps its original text value in
        				// Date.
        				Date date = ZeusTimesImporter.this.dateFormat.parse( dateString );
        				r.put("Date", new Value( date ) );
        			 } 
        			 catch (ParseException e) {
        				 ZeusTimesImporter.this.application.log( e );
        			 }
        		 }
        	 }
            return new ImportData( table );
         }
      };
   }


   @Override
   protected Matcher createMatcher( )
   {
      return new ZeusTimesMatcher( this );
   }


   @Override
   protected Converter createConverter( )
   {
      return new ZeusTimesConverter( this );
   }


   @Override
   protected Map<String[], String> prepareTypes( )
   {
      Map<String[], String> types = new HashMap<String[], String>( );
      // cols[0] is PersonalNumber, the key column for the WorkingTime type.
      types.put( new String[] { cols[0] }, "WorkingTime" );
      return types;
   }


   @Override
   protected void initMappings( )
   {
      Map<String, String> map = new HashMap<String, String>( );
      
      map = new HashMap<String, String>( );
      // Each source column is mapped to a WorkingTime field of the same name.
      for( String field : cols )
         map.put( field, field );
      mappings.put( "WorkingTime", map );
      
      

   }


   @Override
   protected boolean onInvalid( Document document )
   {
      return false;
   }


   @Override
   protected void onSave( Document document )
   {
   }

   
	@Override
	protected Validator createValidator()
	{
		return new Validator() 
		{
			protected void validateDocument(Document document) 
			{
				// The base validation runs first, so the validity checked below reflects it; a
				// document with no validity object is treated as saveable.
				super.validateDocument(document);

				DocumentValidity validity = document.getValidity();
				if (validity == null || validity.isSaveable()) 
				{
					wtCache.addDocument(document);
				}
			}
		};
	}

   @Override
   protected void onImport( )
   {
      // With no cached document the oldest date is null, and nothing is queried or deleted.
      DateTime oldestDate = wtCache.getOldestEntry();
      if (oldestDate != null) 
      {
         // The query filters only on date, so entries of employees missing from the import file
         // are deleted too when they fall in the range.
         Query q = Query.create( false, "WorkingTime" );
         q.add( "Date",  ">=", new Value( oldestDate ) );
         
         CollectionDocument docs = application.perform( q );
         deleteDocs( docs, wtCache );
      }

   }
   
   private void deleteDocs( CollectionDocument docs, WTCache cache ) 
   {

      // Each failed delete is logged on its own, and the loop continues with the remaining
      // documents.
      for (Document doc : docs) 
      {
         if (! cache.isCached( doc )) 
         {
            // delete
            try {
               doc.delete( false, true, "Shredder" );
            }
            catch (DatastoreException e) 
            {
               application.log( e );
            }
            catch (ApplicationException e) 
            {
               application.log( e );
            }
            catch (AccessException e) 
            {
               application.log( e );
            }
         }
      }
   }


	/**
	 * Collects keys of documents that passed validation, plus the earliest Date among them.
	 */
	private class WTCache
	{

		Set<SimpleCompoundKey> docLinks = new HashSet<SimpleCompoundKey>( );
		DateTime oldestEntry = null;

		void addDocument( Document document )
		{

			docLinks.add( createKey( document ) );
			DateTime date = document.dateValue( "Date" );
			// compare > 0 means the stored date is later than the new one, so the earlier date
			// replaces it.
			if ( oldestEntry == null
				|| oldestEntry.compare( date ) > 0 )
			{
				oldestEntry = date;
			}
			
		} // addDocument()
		
		
		DateTime getOldestEntry() 
		{
			return oldestEntry;
		}
		
		boolean isCached( Document document ) {
			return docLinks.contains( createKey( document ) );
		}
		

		/**
		 * Uses the same three fields ZeusTimesMatcher queries on, so a cached key identifies the
		 * same WorkingTime entry.
		 */
		private SimpleCompoundKey createKey( Document document )
		{
			return new SimpleCompoundKey( 
										document.getValue( "Employee" ), 
										document.getValue( "Date" ), 
										document.getValue( "Presence" ) );
		}
		

	} // class WTCache

} // ZeusTimesImporter
