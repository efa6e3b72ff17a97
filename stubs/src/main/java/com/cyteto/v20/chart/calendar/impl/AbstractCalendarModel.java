// Stand-in for the platform's calendar chart (not in this repository): base of the calendar models,
// which load the entries their configuration asks for.
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.chart.calendar.CalendarConfig;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Columns (e.g. employees: caption and key) and the dated entries shown in them.
 */
public abstract class AbstractCalendarModel {

   private final CalendarConfig calendarConfig;

   private final List<String[]> columns = new ArrayList<String[]>();

   private final List<Object[]> entries = new ArrayList<Object[]>();

   public AbstractCalendarModel( CalendarConfig calendarConfig ) {
      this.calendarConfig = calendarConfig;
   }

   /** Removes all columns and entries. */
   protected void clear() {
      columns.clear();
      entries.clear();
   }

   protected void addColumn( String caption, String key ) {
      columns.add( new String[] { caption, key } );
   }

   /** The key of the column at the index. */
   public String getColumnKey( int index ) {
      return columns.get( index )[1];
   }

   /**
    * Adds an entry from start to end to the column of that caption.
    */
   protected void addEntry( String column, DateTime start, DateTime end, String caption, Color color, DocumentLink link,
                            String icon ) {
      entries.add( new Object[] { column, start, end, caption, color, link, icon } );
   }

}
