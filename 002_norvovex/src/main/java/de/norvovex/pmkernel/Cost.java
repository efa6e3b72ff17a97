/*
 * Declares a settable cost entity with a name, description, note and cost account string, arranged
 * in a tree through a parent cost and an EntityList of subcosts.
 */
package de.norvovex.pmkernel;

public interface Cost extends Entity {

    public String getCost();


    public void setCost( String name );


    public String getDescription();


    public void setDescription( String description );


    public Cost getParentCost();


    public void setParentCost( Cost cost );


    public void setSubcosts( EntityList subcosts );


    public EntityList getSubcosts();


    public String getDatevCostAccount();


    public void setDatevCostAccount( String account );


    public String getNote();


    public void setNote( String note );
}
