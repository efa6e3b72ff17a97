/*
 * Declares an entity whose only own properties are a settable begin date and end date.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface CostUnit extends Entity {

    public Date getBegin();


    public void setBegin( Date value );


    public Date getEnd();


    public void setEnd( Date value );
}
