/*
 * Declares a cost center entity whose description, booking ID, short text, note, and validity
 * begin and end dates can all be read and set.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface CostCenter extends Entity {

    public String getDescription();


    public void setDescription( String value );


    public String getBookingID();


    public void setBookingID( String value );


    public Date getValidBeginDate();


    public void setValidBeginDate( Date date );


    public Date getValidEndDate();


    public void setValidEndDate( Date date );


    public String getShortText();


    public void setShortText( String value );


    public String getNote();


    public void setNote( String note );
}
