package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Meeting extends Entity {

    public static final String DEFAULT_Id = null;

    public String getId();
    public void setId( String Id );
    public boolean getNull_Id();
    public void setNull_Id();

    public static final String DEFAULT_Title = null;

    public String getTitle();
    public void setTitle( String Title );
    public boolean getNull_Title();
    public void setNull_Title();

    public static final String DEFAULT_Topic = null;

    public String getTopic();
    public void setTopic( String Topic );
    public boolean getNull_Topic();
    public void setNull_Topic();

    public static final String DEFAULT_Location = null;

    public String getLocation();
    public void setLocation( String Location );
    public boolean getNull_Location();
    public void setNull_Location();

    /**
     * Start, End and Time are three independent Date properties with null defaults. The interface
     * neither orders Start before End nor derives Time from either.
     */
    public static final Date DEFAULT_Start = null;

    public Date getStart();
    public void setStart( Date Start );
    public boolean getNull_Start();
    public void setNull_Start();

    public static final Date DEFAULT_End = null;

    public Date getEnd();
    public void setEnd( Date End );
    public boolean getNull_End();
    public void setNull_End();

    /**
     * The attendee lists are raw Collections split into AttendeesCustomer, AttendeesClient and
     * AttendeesPartner. Their elements carry no compile-time type, so readers must cast them, and
     * each list defaults to null rather than to an empty collection.
     */
    public static final Collection DEFAULT_AttendeesCustomer = null;

    public Collection getAttendeesCustomer();
    public void setAttendeesCustomer( Collection AttendeesCustomer );
    public boolean getNull_AttendeesCustomer();
    public void setNull_AttendeesCustomer();

    public static final Collection DEFAULT_AttendeesClient = null;

    public Collection getAttendeesClient();
    public void setAttendeesClient( Collection AttendeesClient );
    public boolean getNull_AttendeesClient();
    public void setNull_AttendeesClient();

    public static final Collection DEFAULT_AttendeesPartner = null;

    public Collection getAttendeesPartner();
    public void setAttendeesPartner( Collection AttendeesPartner );
    public boolean getNull_AttendeesPartner();
    public void setNull_AttendeesPartner();

    /**
     * ParentMeeting is typed as the general Entity while SubMeetings is a raw Collection, so the
     * link in each direction is set separately. Nothing here keeps a child's ParentMeeting and its
     * parent's SubMeetings in step.
     */
    public static final Entity DEFAULT_ParentMeeting = null;

    public Entity getParentMeeting() throws DataNotFoundException;
    public void setParentMeeting( Entity ParentMeeting );
    public boolean getNull_ParentMeeting();
    public void setNull_ParentMeeting();

    public static final Collection DEFAULT_SubMeetings = null;

    public Collection getSubMeetings();
    public void setSubMeetings( Collection SubMeetings );
    public boolean getNull_SubMeetings();
    public void setNull_SubMeetings();

    public static final String DEFAULT_Notes = null;

    public String getNotes();
    public void setNotes( String Notes );
    public boolean getNull_Notes();
    public void setNull_Notes();

    public static final String DEFAULT_Type = null;

    public String getType();
    public void setType( String Type );
    public boolean getNull_Type();
    public void setNull_Type();

    public static final Date DEFAULT_Time = null;

    public Date getTime();
    public void setTime( Date Time );
    public boolean getNull_Time();
    public void setNull_Time();

    /**
     * InvitedBy and RecordedBy are both Employee references whose getters declare the checked
     * DataNotFoundException, so a caller reading either must catch or rethrow it.
     */
    public static final Employee DEFAULT_InvitedBy = null;

    public Employee getInvitedBy() throws DataNotFoundException;
    public void setInvitedBy( Employee InvitedBy );
    public boolean getNull_InvitedBy();
    public void setNull_InvitedBy();

    public static final Employee DEFAULT_RecordedBy = null;

    public Employee getRecordedBy() throws DataNotFoundException;
    public void setRecordedBy( Employee RecordedBy );
    public boolean getNull_RecordedBy();
    public void setNull_RecordedBy();

    /**
     * Distribution and DistributionContacts are two separate raw Collections, and setting one does
     * nothing to the other through this interface.
     */
    public static final Collection DEFAULT_Distribution = null;

    public Collection getDistribution();
    public void setDistribution( Collection Distribution );
    public boolean getNull_Distribution();
    public void setNull_Distribution();

    public static final Collection DEFAULT_DistributionContacts = null;

    public Collection getDistributionContacts();
    public void setDistributionContacts( Collection DistributionContacts );
    public boolean getNull_DistributionContacts();
    public void setNull_DistributionContacts();

    public static final Collection DEFAULT_Entries = null;

    public Collection getEntries();
    public void setEntries( Collection Entries );
    public boolean getNull_Entries();
    public void setNull_Entries();

    public static final Collection DEFAULT_Projects = null;

    public Collection getProjects();
    public void setProjects( Collection Projects );
    public boolean getNull_Projects();
    public void setNull_Projects();

    public static final Collection DEFAULT_ProjectIssues = null;

    public Collection getProjectIssues();
    public void setProjectIssues( Collection ProjectIssues );
    public boolean getNull_ProjectIssues();
    public void setNull_ProjectIssues();

    public static final Collection DEFAULT_Todos = null;

    public Collection getTodos();
    public void setTodos( Collection Todos );
    public boolean getNull_Todos();
    public void setNull_Todos();

    public static final Collection DEFAULT_Programs = null;

    public Collection getPrograms();
    public void setPrograms( Collection Programs );
    public boolean getNull_Programs();
    public void setNull_Programs();

    public static final Collection DEFAULT_Portfolios = null;

    public Collection getPortfolios();
    public void setPortfolios( Collection Portfolios );
    public boolean getNull_Portfolios();
    public void setNull_Portfolios();

    public static final Collection DEFAULT_Customers = null;

    public Collection getCustomers();
    public void setCustomers( Collection Customers );
    public boolean getNull_Customers();
    public void setNull_Customers();

    /**
     * Closed is a primitive boolean defaulting to false, so a false result can be an explicit
     * false or a property marked null. getNull_Closed tells the two apart.
     */
    public static final boolean DEFAULT_Closed = false;

    public boolean getClosed();
    public void setClosed( boolean Closed );
    public boolean getNull_Closed();
    public void setNull_Closed();

}
