package de.norvovex.calendar;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.time.PureDate;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * A bank holiday of a branch office, read from its "Holyday" document: the day it begins, its
 * description and its mode (1 a half day, 2 a full day).
 */
public class Holiday implements Serializable {

   private static final long serialVersionUID = 1L;

   private final DocumentLink link;
   private final String filiale;
   private final PureDate date;
   private final String description;
   private final int mode;

   public Holiday( Document document ) {
      link = document.createDocumentLink();
      filiale = document.hasValue( "Filiale" ) ? document.stringValue( "Filiale" ) : null;
      // A missing DateBegin gives a PureDate built from null; HolidayCache leaves such holidays
      // out.
      date = new PureDate( document.hasValue( "DateBegin" ) ? document.dateValue( "DateBegin" ).getTime() : null );
      description = document.hasValue( "Description" ) ? document.stringValue( "Description" ) : "";
      // A missing Mode gives 0, which Calendar treats as a full day off.
      mode = document.hasValue( "Mode" ) ? document.intValue( "Mode" ) : 0;
   }

   public String getId() {
      return link.getKey().stringValue();
   }

   public DocumentLink createLink() {
      // Returns the same link made in the constructor on every call, not a new one.
      return link;
   }

   public String getFiliale() {
      return filiale;
   }

   public PureDate getDate() {
      return date;
   }

   /**
    * The days of the holiday: the day it begins.
    */
   public Iterator<Date> getAllDates() {
      return Collections.singletonList( date.getDate() ).iterator();
   }

   public String getDescription() {
      return description;
   }

   public int getMode() {
      return mode;
   }

}
