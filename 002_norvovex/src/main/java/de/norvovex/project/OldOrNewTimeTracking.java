/*
 * Gives one read interface to a job's tracked periods whichever document kind stores them.
 * getPeriodCount gives the number of periods, and every getter that takes an index reads one
 * attribute of the period at that index.
 */
package de.norvovex.project;

import com.cyteto.v20.document.DocumentLink;

import de.norvovex.tracking_2.DependentTimePeriod;

/**
 * The tracked periods of one job and day, read either from an old "TimeTracking" document
 * (OldTimeTracking) or from its "TimeBit" documents (TimeTracking).
 */
public interface OldOrNewTimeTracking {

   /**
    * Takes no index, so the job is one value for all periods of the tracking.
    */
   public String getJobId();

   public int getPeriodCount();

   /**
    * The period itself; the getters below read its booking details by the same index.
    */
   public DependentTimePeriod getDependentPeriod( int index );

   public double getAssessableTime( int index );

   public double getNormalizedTime( int index );

   public DocumentLink getCustomer( int index );

   public DocumentLink getOccupation( int index );

   public String getLocation( int index );

   public DocumentLink getContract( int index );

   public DocumentLink getCostUnit( int index );

   public DocumentLink getTicket( int index );

   public String getNetworkSection( int index );

   public String getTravelType( int index );

   public String getTravelResource( int index );

   public String getClearance( int index );

   public Integer getKilometers( int index );

   public String getNote( int index );

   public String getInternalNote( int index );

   public boolean getChecked( int index );

   public Double getPlanPercent( int index );

   public DocumentLink getInvoice( int index );

   public DocumentLink getInvoiceLine( int index );

   public boolean getBilled( int index );

}
