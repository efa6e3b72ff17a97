package de.norvovex.tracking_2;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * What a customer plausibility check gets: the employee, the tracked periods to check (the rows)
 * and the log it writes its findings to.
 */
public class PlausiData {

   /**
    * Single: the periods of one day of the time tracker.
    */
   public static enum Type {
      Single
   }

   /**
    * One tracked period.
    */
   public static class Row {

      /**
       * The row reads through to the period on each call, so later changes to the period show in
       * the row.
       */
      private final DependentTimePeriod period;

      public Row( DependentTimePeriod period ) {
         this.period = period;
      }

      public String getInternalNote() {
         return period.getInternalNote();
      }

      public String getLocation() {
         return period.getLocation();
      }
   }

   private final Type type;

   private final Document employee;

   private final Log log;

   private final List<Row> rows = new ArrayList<Row>();

   /**
    * One row per period, in list order; an empty list gives no rows.
    */
   public PlausiData( Type type, Document employee, Log log, List<DependentTimePeriod> periods ) {
      this.type = type;
      this.employee = employee;
      this.log = log;
      for ( DependentTimePeriod period : periods ) {
         rows.add( new Row( period ) );
      }
   }

   public Type getType() {
      return type;
   }

   public Document getEmployee() {
      return employee;
   }

   public Log getLog() {
      return log;
   }

   /**
    * This is the live list: a check that adds to or removes from it changes this data.
    */
   public List<Row> getRows() {
      return rows;
   }
}
