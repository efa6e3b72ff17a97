/*
 * Declares the accessor contract for an Issue Entity with an Id, Name, Priority, State, Deadline
 * and Note. It also holds references to a Call, a Ticket and a responsible Employee, plus a
 * Messages collection. Each property has a DEFAULT_ constant, getter, setter and getNull_/setNull_
 * pair. The three reference getters declare DataNotFoundException, while the Messages getter
 * declares none.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Issue extends Entity {

    public static final String DEFAULT_Id = null;

    public String getId();
    public void setId( String Id );
    public boolean getNull_Id();
    public void setNull_Id();

    public static final Call DEFAULT_Call = null;

    public Call getCall() throws DataNotFoundException;
    public void setCall( Call Call );
    public boolean getNull_Call();
    public void setNull_Call();

    public static final String DEFAULT_Name = null;

    public String getName();
    public void setName( String Name );
    public boolean getNull_Name();
    public void setNull_Name();

    /**
     * Priority and State are free Strings here, with no declared set of allowed values.
     */
    public static final String DEFAULT_Priority = null;

    public String getPriority();
    public void setPriority( String Priority );
    public boolean getNull_Priority();
    public void setNull_Priority();

    public static final String DEFAULT_State = null;

    public String getState();
    public void setState( String State );
    public boolean getNull_State();
    public void setNull_State();

    public static final Date DEFAULT_Deadline = null;

    public Date getDeadline();
    public void setDeadline( Date Deadline );
    public boolean getNull_Deadline();
    public void setNull_Deadline();

    public static final String DEFAULT_Note = null;

    public String getNote();
    public void setNote( String Note );
    public boolean getNull_Note();
    public void setNull_Note();

    public static final Ticket DEFAULT_Ticket = null;

    public Ticket getTicket() throws DataNotFoundException;
    public void setTicket( Ticket Ticket );
    public boolean getNull_Ticket();
    public void setNull_Ticket();

    public static final Employee DEFAULT_Responsible = null;

    public Employee getResponsible() throws DataNotFoundException;
    public void setResponsible( Employee Responsible );
    public boolean getNull_Responsible();
    public void setNull_Responsible();

    /**
     * Messages uses the raw Collection type, so the compiler does not check element types and each
     * element must be cast when read. Its default is null, not an empty collection.
     */
    public static final Collection DEFAULT_Messages = null;

    public Collection getMessages();
    public void setMessages( Collection Messages );
    public boolean getNull_Messages();
    public void setNull_Messages();

}
