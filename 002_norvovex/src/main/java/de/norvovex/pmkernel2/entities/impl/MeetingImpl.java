/*
 * A Meeting entity whose fields all live in one inherited name/value store, `data`, rather than in
 * fields of its own. Each field has four methods, all driven by one string key: a typed read, a
 * setValue write, a getNull test and a setNull clear. The four constructors differ only in the
 * store they hand to AbstractEntityImpl: a given store, a Document wrapped for the realm, a new
 * SimpleNamedDataSupport, or another entity's getData() result. Reads go through the store's typed
 * readers (stringValue, dateTimeValue, collectionValue, entityValue or booleanValue), matching
 * each field's declared type.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Meeting;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

/**
 * Every accessor for a field repeats the same literal key, so a key renamed in one of its four
 * methods but not the others would split that field across two store entries.
 */
public class MeetingImpl extends AbstractEntityImpl implements Meeting {
    /**
     * Constructs an instance of MeetingImpl with given NamedDataSupport.
     *
     * @param realm Realm
     * @param data  NamedDataSupport
     */
    @SuppressWarnings("unchecked")
    public MeetingImpl(EntityRealm realm, NamedDataSupport data) {
    
        // Each of the four constructors passes the same PMKernelEntityRealmType.MEETING and
        // "Meeting" pair to the superclass, so the constructors differ only in the store they
        // supply.
        super(realm, PMKernelEntityRealmType.MEETING, data, "Meeting");
                    }
    
    /**
     * Constructs an instance of MeetingImpl with given Document.
     *
     * @param realm Realm
     * @param doc   Document
     */
    @SuppressWarnings("unchecked")
    public MeetingImpl(EntityRealm realm, Document doc) {
    
        // The realm is cast to AbstractEntityRealm so the Document can be wrapped as a
        // DocumentNamedDataSupport, so a realm of any other EntityRealm type fails here with a
        // ClassCastException before the superclass runs.
        super(realm, PMKernelEntityRealmType.MEETING, new DocumentNamedDataSupport((AbstractEntityRealm)realm, doc), "Meeting");
                    }
    
    /**
     * Constructs an instance of MeetingImpl, being initially empty.
     *
     * @param realm Realm
     */
    public MeetingImpl(EntityRealm realm) {
    
        // Each call creates its own SimpleNamedDataSupport, so meetings built this way start
        // without any stored keys and hold no store in common with other entities.
        super(realm, PMKernelEntityRealmType.MEETING, new SimpleNamedDataSupport(), "Meeting");
                    }
    
    /**
     * Constructs an instance of MeetingImpl with the data of given entity.
     *
     * @param realm Realm
     * @param copy  Entity to take data from
     */
    public MeetingImpl(EntityRealm realm, AbstractEntityImpl copy) {
    
        // The store comes from copy.getData(), so a null copy throws NullPointerException; the
        // shown code does not create a separate store for the new meeting.
        super(realm, PMKernelEntityRealmType.MEETING, copy.getData(), "Meeting");
                    }
    
	public String getId() {
							
        // The value comes from the store's stringValue under "Id"; use getNull_Id to tell an
        // explicitly nulled field apart from whatever this returns.
        return this.data.stringValue("Id");
	                }
				    
	public void setId(String value) {
	
		    	// The value goes under the same "Id" key that getId reads, so the two stay paired
		    	// only while their literals match.
		    	this.data.setValue("Id", value);
	                }
     
	/**
	 * Reports the store's null flag for "Id"; the same pattern repeats for every field below with
	 * its own key.
	 */
	public boolean getNull_Id() {
	
    	return this.data.getNull("Id");
	           }
	
	/**
	 * Nulling goes through setNull instead of setValue(null), so the store records the field as
	 * null by its own means.
	 */
	public void setNull_Id() {
	
		this.data.setNull("Id");
	    }
              
	public String getTitle() {
							
        return this.data.stringValue("Title");
	                }
				    
	public void setTitle(String value) {
	
		    	this.data.setValue("Title", value);
	                }
     
	public boolean getNull_Title() {
	
    	return this.data.getNull("Title");
	           }
	
	public void setNull_Title() {
	
		this.data.setNull("Title");
	    }
              
	public String getTopic() {
							
        return this.data.stringValue("Topic");
	                }
				    
	public void setTopic(String value) {
	
		    	this.data.setValue("Topic", value);
	                }
     
	public boolean getNull_Topic() {
	
    	return this.data.getNull("Topic");
	           }
	
	public void setNull_Topic() {
	
		this.data.setNull("Topic");
	    }
              
	public String getLocation() {
							
        return this.data.stringValue("Location");
	                }
				    
	public void setLocation(String value) {
	
		    	this.data.setValue("Location", value);
	                }
     
	public boolean getNull_Location() {
	
    	return this.data.getNull("Location");
	           }
	
	public void setNull_Location() {
	
		this.data.setNull("Location");
	    }
              
	public java.util.Date getStart() {
							
        // Dates are read with dateTimeValue, as they are for "End" and "Time".
        return this.data.dateTimeValue("Start");
	                }
				    
	public void setStart(java.util.Date value) {
	
		    	this.data.setValue("Start", value);
	                }
     
	public boolean getNull_Start() {
	
    	return this.data.getNull("Start");
	           }
	
	public void setNull_Start() {
	
		this.data.setNull("Start");
	    }
              
	public java.util.Date getEnd() {
							
        return this.data.dateTimeValue("End");
	                }
				    
	/**
	 * The setters write each date independently, so nothing here checks that End falls after Start
	 * or how either relates to Time.
	 */
	public void setEnd(java.util.Date value) {
	
		    	this.data.setValue("End", value);
	                }
     
	public boolean getNull_End() {
	
    	return this.data.getNull("End");
	           }
	
	public void setNull_End() {
	
		this.data.setNull("End");
	    }
              
	public java.util.Collection getAttendeesCustomer() {
							
        // collectionValue returns a raw Collection, so this method fixes no element type; callers
        // cast the elements themselves.
        return this.data.collectionValue("AttendeesCustomer");
	                }
				    
	public void setAttendeesCustomer(java.util.Collection value) {
	
		    	// The whole collection is stored under "AttendeesCustomer" in one call, as with
		    	// the other collection fields, rather than by adding or removing single items.
		    	this.data.setValue("AttendeesCustomer", value);
	                }
     
	public boolean getNull_AttendeesCustomer() {
	
    	return this.data.getNull("AttendeesCustomer");
	           }
	
	public void setNull_AttendeesCustomer() {
	
		this.data.setNull("AttendeesCustomer");
	    }
              
	public java.util.Collection getAttendeesClient() {
							
        // Client, customer and partner attendees sit under three separate keys, so a person listed
        // in one is not reflected in the others.
        return this.data.collectionValue("AttendeesClient");
	                }
				    
	public void setAttendeesClient(java.util.Collection value) {
	
		    	this.data.setValue("AttendeesClient", value);
	                }
     
	public boolean getNull_AttendeesClient() {
	
    	return this.data.getNull("AttendeesClient");
	           }
	
	public void setNull_AttendeesClient() {
	
		this.data.setNull("AttendeesClient");
	    }
              
	public java.util.Collection getAttendeesPartner() {
							
        return this.data.collectionValue("AttendeesPartner");
	                }
				    
	public void setAttendeesPartner(java.util.Collection value) {
	
		    	this.data.setValue("AttendeesPartner", value);
	                }
     
	public boolean getNull_AttendeesPartner() {
	
    	return this.data.getNull("AttendeesPartner");
	           }
	
	public void setNull_AttendeesPartner() {
	
		this.data.setNull("AttendeesPartner");
	    }
              
	public Entity getParentMeeting() throws com.cyteto.v20.datastore.DataNotFoundException {
							
        // entityValue can throw DataNotFoundException. Its result is returned as a plain Entity,
        // with no cast to Meeting, unlike InvitedBy and RecordedBy.
        return this.data.entityValue("ParentMeeting");
	                }
				    
	public void setParentMeeting(Entity value) {
	
		    	// The setter accepts any Entity, so nothing here requires the parent to be a
		    	// meeting.
		    	this.data.setValue("ParentMeeting", value);
	                }
     
	public boolean getNull_ParentMeeting() {
	
    	return this.data.getNull("ParentMeeting");
	           }
	
	public void setNull_ParentMeeting() {
	
		this.data.setNull("ParentMeeting");
	    }
              
	public java.util.Collection getSubMeetings() {
							
        // SubMeetings is a key of its own: writing ParentMeeting on a child does not add it here,
        // and writing this collection does not set the children's ParentMeeting.
        return this.data.collectionValue("SubMeetings");
	                }
				    
	public void setSubMeetings(java.util.Collection value) {
	
		    	this.data.setValue("SubMeetings", value);
	                }
     
	public boolean getNull_SubMeetings() {
	
    	return this.data.getNull("SubMeetings");
	           }
	
	public void setNull_SubMeetings() {
	
		this.data.setNull("SubMeetings");
	    }
              
	public String getNotes() {
							
        return this.data.stringValue("Notes");
	                }
				    
	public void setNotes(String value) {
	
		    	this.data.setValue("Notes", value);
	                }
     
	public boolean getNull_Notes() {
	
    	return this.data.getNull("Notes");
	           }
	
	public void setNull_Notes() {
	
		this.data.setNull("Notes");
	    }
              
	public String getType() {
							
        // Type is kept as a free String; the setter checks no allowed set of values.
        return this.data.stringValue("Type");
	                }
				    
	public void setType(String value) {
	
		    	this.data.setValue("Type", value);
	                }
     
	public boolean getNull_Type() {
	
    	return this.data.getNull("Type");
	           }
	
	public void setNull_Type() {
	
		this.data.setNull("Type");
	    }
              
	public java.util.Date getTime() {
							
        // Time is read from its own key, separate from Start and End.
        return this.data.dateTimeValue("Time");
	                }
				    
	public void setTime(java.util.Date value) {
	
		    	this.data.setValue("Time", value);
	                }
     
	public boolean getNull_Time() {
	
    	return this.data.getNull("Time");
	           }
	
	public void setNull_Time() {
	
		this.data.setNull("Time");
	    }
              
	public de.norvovex.pmkernel2.entities.Employee getInvitedBy() throws com.cyteto.v20.datastore.DataNotFoundException {
							
        // The looked-up entity is cast to Employee, so a stored entity of another class makes this
        // throw ClassCastException, in addition to the DataNotFoundException from the lookup.
        return (de.norvovex.pmkernel2.entities.Employee) this.data.entityValue("InvitedBy");
	                }
				    
	public void setInvitedBy(de.norvovex.pmkernel2.entities.Employee value) {
	
		    	// The parameter type means only an Employee or null can be stored through this
		    	// setter, which keeps the cast in getInvitedBy safe for values written here.
		    	this.data.setValue("InvitedBy", value);
	                }
     
	public boolean getNull_InvitedBy() {
	
    	return this.data.getNull("InvitedBy");
	           }
	
	public void setNull_InvitedBy() {
	
		this.data.setNull("InvitedBy");
	    }
              
	public de.norvovex.pmkernel2.entities.Employee getRecordedBy() throws com.cyteto.v20.datastore.DataNotFoundException {
							
        // Same lookup and Employee cast as getInvitedBy, under the "RecordedBy" key.
        return (de.norvovex.pmkernel2.entities.Employee) this.data.entityValue("RecordedBy");
	                }
				    
	public void setRecordedBy(de.norvovex.pmkernel2.entities.Employee value) {
	
		    	this.data.setValue("RecordedBy", value);
	                }
     
	public boolean getNull_RecordedBy() {
	
    	return this.data.getNull("RecordedBy");
	           }
	
	public void setNull_RecordedBy() {
	
		this.data.setNull("RecordedBy");
	    }
              
	public java.util.Collection getDistribution() {
							
        // Distribution and DistributionContacts are two unrelated keys; filling one leaves the
        // other unchanged.
        return this.data.collectionValue("Distribution");
	                }
				    
	public void setDistribution(java.util.Collection value) {
	
		    	this.data.setValue("Distribution", value);
	                }
     
	public boolean getNull_Distribution() {
	
    	return this.data.getNull("Distribution");
	           }
	
	public void setNull_Distribution() {
	
		this.data.setNull("Distribution");
	    }
              
	public java.util.Collection getDistributionContacts() {
							
        return this.data.collectionValue("DistributionContacts");
	                }
				    
	public void setDistributionContacts(java.util.Collection value) {
	
		    	this.data.setValue("DistributionContacts", value);
	                }
     
	public boolean getNull_DistributionContacts() {
	
    	return this.data.getNull("DistributionContacts");
	           }
	
	public void setNull_DistributionContacts() {
	
		this.data.setNull("DistributionContacts");
	    }
              
	public java.util.Collection getEntries() {
							
        return this.data.collectionValue("Entries");
	                }
				    
	public void setEntries(java.util.Collection value) {
	
		    	this.data.setValue("Entries", value);
	                }
     
	public boolean getNull_Entries() {
	
    	return this.data.getNull("Entries");
	           }
	
	public void setNull_Entries() {
	
		this.data.setNull("Entries");
	    }
              
	public java.util.Collection getProjects() {
							
        return this.data.collectionValue("Projects");
	                }
				    
	public void setProjects(java.util.Collection value) {
	
		    	this.data.setValue("Projects", value);
	                }
     
	public boolean getNull_Projects() {
	
    	return this.data.getNull("Projects");
	           }
	
	public void setNull_Projects() {
	
		this.data.setNull("Projects");
	    }
              
	public java.util.Collection getProjectIssues() {
							
        return this.data.collectionValue("ProjectIssues");
	                }
				    
	public void setProjectIssues(java.util.Collection value) {
	
		    	this.data.setValue("ProjectIssues", value);
	                }
     
	public boolean getNull_ProjectIssues() {
	
    	return this.data.getNull("ProjectIssues");
	           }
	
	public void setNull_ProjectIssues() {
	
		this.data.setNull("ProjectIssues");
	    }
              
	public java.util.Collection getTodos() {
							
        return this.data.collectionValue("Todos");
	                }
				    
	public void setTodos(java.util.Collection value) {
	
		    	this.data.setValue("Todos", value);
	                }
     
	public boolean getNull_Todos() {
	
    	return this.data.getNull("Todos");
	           }
	
	public void setNull_Todos() {
	
		this.data.setNull("Todos");
	    }
              
	public java.util.Collection getPrograms() {
							
        return this.data.collectionValue("Programs");
	                }
				    
	public void setPrograms(java.util.Collection value) {
	
		    	this.data.setValue("Programs", value);
	                }
     
	public boolean getNull_Programs() {
	
    	return this.data.getNull("Programs");
	           }
	
	public void setNull_Programs() {
	
		this.data.setNull("Programs");
	    }
              
	public java.util.Collection getPortfolios() {
							
        return this.data.collectionValue("Portfolios");
	                }
				    
	public void setPortfolios(java.util.Collection value) {
	
		    	this.data.setValue("Portfolios", value);
	                }
     
	public boolean getNull_Portfolios() {
	
    	return this.data.getNull("Portfolios");
	           }
	
	public void setNull_Portfolios() {
	
		this.data.setNull("Portfolios");
	    }
              
	public java.util.Collection getCustomers() {
							
        return this.data.collectionValue("Customers");
	                }
				    
	public void setCustomers(java.util.Collection value) {
	
		    	this.data.setValue("Customers", value);
	                }
     
	public boolean getNull_Customers() {
	
    	return this.data.getNull("Customers");
	           }
	
	public void setNull_Customers() {
	
		this.data.setNull("Customers");
	    }
              
	public boolean getClosed() {
							
        // booleanValue returns a primitive, so a null field cannot be shown here as null; call
        // getNull_Closed first to tell a cleared field from false.
        return this.data.booleanValue("Closed");
	                }
				    
	public void setClosed(boolean value) {
	
		    	// The primitive argument is autoboxed when it is passed to setValue, so this
		    	// setter can never store null; only setNull_Closed does that.
		    	this.data.setValue("Closed", value);
	                }
     
	public boolean getNull_Closed() {
	
    	return this.data.getNull("Closed");
	           }
	
	public void setNull_Closed() {
	
		// After this call, getNull_Closed reports true until setClosed writes a value again.
		this.data.setNull("Closed");
	    }
              
}
