/*
 * Declares the accessor contract for a Holyday Entity: a DateBegin/DateEnd range, Filiale and
 * Description text, a HalfDay flag and a Note. Each property is exposed through a DEFAULT_
 * constant, a getter, a setter and a getNull_/setNull_ pair. None of these properties is an entity
 * reference, and no getter declares a checked exception.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface Holyday extends Entity {

    public static final Date DEFAULT_DateBegin = null;

    public Date getDateBegin();
    public void setDateBegin( Date DateBegin );
    public boolean getNull_DateBegin();
    public void setNull_DateBegin();

    public static final String DEFAULT_Filiale = null;

    public String getFiliale();
    public void setFiliale( String Filiale );
    public boolean getNull_Filiale();
    public void setNull_Filiale();

    public static final String DEFAULT_Description = null;

    public String getDescription();
    public void setDescription( String Description );
    public boolean getNull_Description();
    public void setNull_Description();

    public static final Date DEFAULT_DateEnd = null;

    public Date getDateEnd();
    public void setDateEnd( Date DateEnd );
    public boolean getNull_DateEnd();
    public void setNull_DateEnd();

    /**
     * HalfDay is a primitive boolean, so the getter alone cannot tell an explicit false from a
     * property marked null. getNull_HalfDay separates the two.
     */
    public static final boolean DEFAULT_HalfDay = false;

    public boolean getHalfDay();
    public void setHalfDay( boolean HalfDay );
    public boolean getNull_HalfDay();
    public void setNull_HalfDay();

    public static final String DEFAULT_Note = null;

    public String getNote();
    public void setNote( String Note );
    public boolean getNull_Note();
    public void setNull_Note();

}
