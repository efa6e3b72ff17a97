/*
 * Turns one parsed time row into WorkingTime documents. It uses Date, Time, and the Employee and
 * Presence values that ZeusTimesMatcher put into the row. Matched documents get new Times and
 * Duration values when the row's time is positive. For missing identifiers a new document is
 * built, but it is kept only when the employee has planned working time on that date. getTime
 * parses "hours.minutes" text into decimal hours, and getTimeOrZero turns absent or unparsable
 * text into 0, which suppresses output.
 */
package de.norvovex.importer.zeus;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.importer.Converter;
import de.norvovex.importer.Importer;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZeusTimesConverter extends Converter
{

   public ZeusTimesConverter( Importer importer )
   {
      super( importer );
   }

   protected CollectionDocument createDocuments( Map<String, Value> data,
                                                 List<Document> matches,
                                                 Set<SimpleCompoundComparable
> missing,
                                                 Document view )
   {
      CollectionDocument created = new CollectionDocument( application );
      
      // vorhandene Times bearbeiten
      for( Document document : matches )
      {
         // A missing or unparsable Time counts as zero, so no document is produced.
         double time = getTimeOrZero( data.get( "Time" ) );
         if (time > 0)
         {
	    	// Date is already a date value here, because ZeusTimesImporter's parser converted it.
	    	// The period starts at the row's day with hour set to 0 and one minute added; for a
	    	// parsed day at midnight that gives 00:01.
	    	DateTime start = new DateTime( data.get( "Date" ).dateValue() );
	        start.set( Calendar.HOUR_OF_DAY, 0 );
	        start.add( Calendar.MINUTE, 1);
	        // The period begins with zero length at start, and setTimeInHours then applies the
	        // decimal hours; its text form is what is stored in Times.
	        TimePeriod tp = new TimePeriod(start, start);
	        tp.setTimeInHours( time );
	        String times = tp.toString();
	        
	        document.setValue( "Times", new Value( times ) );
	        document.setValue( "Duration" , new Value(time));
	        // Matches with zero or unparsable time are not added to the result.
	        created.addDocument( document );
         }
      }
      
      // fehlende Times anlegen, falls bei dem Mitarbeiter Arbeitszeiten erfasst werden
      // und Gesamtzeit > 0 ist
      for( SimpleCompoundComparable identifier : missing )
      {
    	 double time = getTimeOrZero( data.get( "Time" ) );
    	 // Employee is only in the row if the matcher resolved the personal number. If it is
    	 // absent, or the time is not positive, the else branch logs a not-found error with the
    	 // personal number.
    	 if ( !J.isNull( data.get( "Employee" ) ) && time > 0 )
    	 {
	         Document document = createDocument( identifier );
	         document.setValue( "Date", data.get( "Date" ) );
	         document.setValue( "Employee", data.get( "Employee" ) );
	         document.setValue( "Presence", data.get( "Presence" ) );
	         document.setValue( "Mode", new Value( "0" ) );
	         // getTime cannot return null here, because a positive time above already proved the
	         // text parsed.
	         document.setValue( "Duration" , new Value( getTime( data.get( "Time" ).stringValue() ).doubleValue() ));	         

	         try                                          
		     {                                            
		    	 DateTime start = new DateTime( data.get( "Date" ).dateValue() );
		        start.set( Calendar.HOUR_OF_DAY, 0 );
		        start.set( Calendar.MINUTE, 1 );
		        TimePeriod tp = new TimePeriod(start, start);
		        tp.setTimeInHours( time );
		        String times = tp.toString();
		        document.setValue( "Times", new Value( times ) );
		     }                                            
		     catch( Exception ex )                        
		     {                                            
		    	 application.log( ex );                          
		     }                                            
	        // Zeit tatsächlich zu erledigen bestimmen, aber nur für Mitarbeiter, die Stunden erfasssen.
	        if ( !J.isNull( document.getValue( "Employee" ) ) )
	        {
	        	try {
		        	Employee empUtil;
		        	double timePlanned = 0;
					// The employee document is loaded through its link, and its estimated working
					// time for the date is computed with the current transaction's contract cache.
					empUtil = new Employee( 
									application.getDocument( 
													document.documentLinkValue( "Employee" ) ) );
					
					timePlanned = empUtil.getEstimatedWorkingTime( 
									document.dateValue("Date"), 
									EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() ),
									null );
					
					// Days with no planned time yield no new document even when hours were
					// reported.
					if (timePlanned > 0) 
					{
						// nur an Tagen mit geplanter Arbeitszeit eintragen
						created.addDocument( document );
					}
					
				} catch (DataNotFoundException e) {
					application.log(e);
				} catch (AccessException e) {
					application.log(e);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				}
	        }
	        else
	        {
	           created.addDocument( document );
	        }
    	 }
    	 else {
    		 logger.error(Phrase.notFound(Loc.name( "Employee" ).toString( application ) + " " + data.get( "PersonalNumber" )).toString(application));
    	 }
      } // for missing
      
      return created;
      
   } // createDocuments()
   
   /**
    * Erstellt aus der Stringdarstellung (hh.mm) einen Double-Value mit Minuten a 60 Sek. errechnet
    * @param timeString
    * @return Double mit errechneten Stunden
    */
   private Double getTime(String timeString) 
   {
	   // "7.30" splits into "7" and "30", giving 7 + 30/60 = 7.5. "8" gives 8.0. "7.5" gives 7 +
	   // 5/60 ≈ 7.083, because digits after the dot count as minutes, not as a fraction. Parts
	   // after a second dot are ignored.
	   Double ret = null;
	   
	   if (timeString != null)
	   {
		   // Stringaufsplitten in PArts
		   String[] parts = timeString.split("\\.");
		   
		   try 
		   {
			   // An empty string also ends up here: it splits to [""], parseDouble throws
			   // NumberFormatException, and null is returned.
			   double hours = Double.parseDouble(parts[0]);
			   double minutes = parts.length > 1 ? Double.parseDouble(parts[1]) : 0;
			   
			   ret = new Double(hours + (minutes / 60 ));  
		   } 
		   catch (NumberFormatException ex) 
		   {
			   // Returns null after logging.
			   logger.error( "Can not parse text: " + timeString );
		   }
	   }
	   
	   return ret;
   }

   private double getTimeOrZero( Value value )
   {
      // Returns 0 for a missing value and for text getTime could not parse, so callers can test
      // the result with "> 0" alone.
      Double time = value == null ? null : getTime( value.stringValue() );
      return time == null ? 0 : time.doubleValue();
   }
} // ZeusTimesConverter
