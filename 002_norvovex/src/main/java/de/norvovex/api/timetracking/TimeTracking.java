package de.norvovex.api.timetracking;

import java.util.Date;

/**
 * A time tracking passed to a TrackingListener for export, filled from the fields of its
 * document of the same names (transaction id, employee, job, date, time and note).
 */
public class TimeTracking {

   private String transaction;
   private String employee;
   private String job;
   private Date date;
   /**
    * A boxed Double that is null until set; unboxing it into a double without a check throws
    * NullPointerException.
    */
   private Double time;
   private String note;


   /**
    * Empty constructor; every field is null until its setter is called.
    */
   public TimeTracking() {
   }


   public String getTransaction() {
      return transaction;
   }


   public void setTransaction( String transaction ) {
      this.transaction = transaction;
   }


   public String getEmployee() {
      return employee;
   }


   public void setEmployee( String employee ) {
      this.employee = employee;
   }


   public String getJob() {
      return job;
   }


   public void setJob( String job ) {
      this.job = job;
   }


   public Date getDate() {
      return date;
   }


   public void setDate( Date date ) {
      this.date = date;
   }


   public Double getTime() {
      return time;
   }


   public void setTime( Double time ) {
      this.time = time;
   }


   public String getNote() {
      return note;
   }


   public void setNote( String note ) {
      this.note = note;
   }

}
