/*
 * Links a Project, a Customer and a Contact to a Percentage and a Note, all within one Entity. The
 * three reference getters declare the checked DataNotFoundException, so each read of a related
 * record must catch or rethrow it.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

public interface InvoiceRecipient extends Entity {

    /**
     * Project and Contact are typed as the general Entity rather than a specific interface, so a
     * caller must check or cast the concrete type itself.
     */
    public static final Entity DEFAULT_Project = null;

    public Entity getProject() throws DataNotFoundException;
    public void setProject( Entity Project );
    public boolean getNull_Project();
    public void setNull_Project();

    public static final Customer DEFAULT_Customer = null;

    public Customer getCustomer() throws DataNotFoundException;
    public void setCustomer( Customer Customer );
    public boolean getNull_Customer();
    public void setNull_Customer();

    public static final Entity DEFAULT_Contact = null;

    public Entity getContact() throws DataNotFoundException;
    public void setContact( Entity Contact );
    public boolean getNull_Contact();
    public void setNull_Contact();

    public static final double DEFAULT_Percentage = 0.0;

    public double getPercentage();
    public void setPercentage( double Percentage );
    public boolean getNull_Percentage();
    public void setNull_Percentage();

    public static final String DEFAULT_Note = null;

    public String getNote();
    public void setNote( String Note );
    public boolean getNull_Note();
    public void setNull_Note();

}
