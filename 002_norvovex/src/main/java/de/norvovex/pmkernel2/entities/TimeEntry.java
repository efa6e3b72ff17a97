/*
 * Declares a dated entry record with eleven properties. Each property has a getter, a setter, a
 * boolean getNull_ query, a no-argument setNull_ and a DEFAULT_ constant, and all eleven defaults
 * are null. Contact is the only single reference, typed as the Contact interface, and its getter
 * is the only one here that declares DataNotFoundException. Users and Documents are raw
 * Collections whose getters declare no checked exception.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface TimeEntry extends Entity {

    public static final String DEFAULT_EntryId = null;
    public static final Contact DEFAULT_Contact = null;
    /**
     * Date and DateEnd have independent setters. Nothing here requires DateEnd to follow Date or
     * to be set at all.
     */
    public static final Date DEFAULT_Date = null;
    public static final Date DEFAULT_DateEnd = null;
    public static final Collection DEFAULT_Users = null;
    public static final String DEFAULT_Name = null;
    public static final String DEFAULT_Category = null;
    /**
     * Text1 through Text3 are three unrelated String slots with no declared ordering or meaning
     * between them.
     */
    public static final String DEFAULT_Text1 = null;
    public static final String DEFAULT_Text2 = null;
    public static final String DEFAULT_Text3 = null;
    public static final Collection DEFAULT_Documents = null;


    public String getEntryId();
    public void setEntryId( String pNewValue );
    public boolean getNull_EntryId();
    public void setNull_EntryId();


    /**
     * Kontakt
     */
    public Contact getContact() throws DataNotFoundException;
    public void setContact( Contact pNewValue );
    public boolean getNull_Contact();
    public void setNull_Contact();


    public Date getDate();
    public void setDate( Date pNewValue );
    public boolean getNull_Date();
    public void setNull_Date();


    public Date getDateEnd();
    public void setDateEnd( Date pNewValue );
    public boolean getNull_DateEnd();
    public void setNull_DateEnd();


    /**
     * Users holds a raw Collection, so element types go unchecked and readers must cast what they
     * take out.
     */
    public Collection getUsers();
    public void setUsers( Collection pNewValue );
    public boolean getNull_Users();
    public void setNull_Users();


    public String getName();
    public void setName( String pNewValue );
    public boolean getNull_Name();
    public void setNull_Name();


    public String getCategory();
    public void setCategory( String pNewValue );
    public boolean getNull_Category();
    public void setNull_Category();


    public String getText1();
    public void setText1( String pNewValue );
    public boolean getNull_Text1();
    public void setNull_Text1();


    public String getText2();
    public void setText2( String pNewValue );
    public boolean getNull_Text2();
    public void setNull_Text2();


    public String getText3();
    public void setText3( String pNewValue );
    public boolean getNull_Text3();
    public void setNull_Text3();


    public Collection getDocuments();
    public void setDocuments( Collection pNewValue );
    public boolean getNull_Documents();
    public void setNull_Documents();


}
