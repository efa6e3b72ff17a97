/*
 * Declares the contract for a ticket record with thirty-nine properties. Each property has a
 * getter, a setter, a boolean getNull_ query, a no-argument setNull_ and a DEFAULT_ constant of
 * matching type. Links to other records take three shapes: plain Entity references (ModuleHead,
 * FoundBy and the three version references), specific interfaces (Developer and Tester as
 * Employee, Customer as Customer), and raw Collections for many-valued links. Every
 * single-reference getter declares DataNotFoundException, and no Collection getter does, so
 * exception handling depends on which shape a caller reads.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Ticket extends Entity {

    /**
     * The defaults are all null, 0 or false by type. The one Customer-typed and two Employee-typed
     * constants keep those narrower types rather than Entity.
     */
    public static final String DEFAULT_Id = null;
    public static final Entity DEFAULT_ModuleHead = null;
    public static final String DEFAULT_Name = null;
    public static final String DEFAULT_NameLong = null;
    public static final String DEFAULT_Description = null;
    public static final String DEFAULT_Description2 = null;
    public static final String DEFAULT_Description3 = null;
    public static final String DEFAULT_Description4 = null;
    public static final String DEFAULT_CustomerDescription = null;
    /**
     * IsPublic is a primitive boolean and IsPublic2 is a String. They are separate properties with
     * separate defaults (false and null), and nothing here links their values.
     */
    public static final boolean DEFAULT_IsPublic = false;
    public static final String DEFAULT_IsPublic2 = null;
    /**
     * Keyword, a single String, and Keywords, a raw Collection, are likewise independent. The
     * compiler does not keep them in step.
     */
    public static final String DEFAULT_Keyword = null;
    public static final Collection DEFAULT_Keywords = null;
    public static final String DEFAULT_Type = null;
    public static final Entity DEFAULT_FoundBy = null;
    public static final Date DEFAULT_FoundDate = null;
    public static final String DEFAULT_Severity = null;
    public static final String DEFAULT_Status = null;
    public static final Date DEFAULT_FoundVersionDate = null;
    public static final Entity DEFAULT_FoundVersion = null;
    public static final Date DEFAULT_FirstOccurrenceVersionDate = null;
    public static final Entity DEFAULT_FirstOccurrenceVersion = null;
    public static final Date DEFAULT_FixedVersionDate = null;
    public static final Entity DEFAULT_FixedVersion = null;
    /**
     * Developers and Testers are raw Collections, while Developer and Tester are single Employee
     * references. Both forms exist side by side with separate setters and no declared relation.
     */
    public static final Collection DEFAULT_Developers = null;
    public static final Collection DEFAULT_Testers = null;
    public static final Collection DEFAULT_Designers = null;
    public static final Employee DEFAULT_Developer = null;
    public static final Employee DEFAULT_Tester = null;
    /**
     * EstimatedEffort and EstimatedCosts are primitive doubles defaulting to 0. A read of 0 cannot
     * by itself tell an estimate of zero from none.
     */
    public static final double DEFAULT_EstimatedEffort = 0;
    public static final double DEFAULT_EstimatedCosts = 0;
    public static final String DEFAULT_Benefit = null;
    public static final Collection DEFAULT_Projects = null;
    public static final Collection DEFAULT_Jobs = null;
    public static final Collection DEFAULT_RelatedTickets = null;
    public static final boolean DEFAULT_IsStandardFeature = false;
    public static final Customer DEFAULT_Customer = null;
    public static final Date DEFAULT_ScheduledFrom = null;
    public static final Date DEFAULT_ScheduledTo = null;


    @Override
    public String getId();
    public void setId( String pNewValue );
    public boolean getNull_Id();
    public void setNull_Id();


    /**
     * ModuleHead
     */
    public Entity getModuleHead() throws DataNotFoundException;
    /**
     * setModuleHead accepts any Entity, so no particular record kind is enforced. Only the getter
     * declares DataNotFoundException.
     */
    public void setModuleHead( Entity pNewValue );
    public boolean getNull_ModuleHead();
    public void setNull_ModuleHead();


    public String getName();
    public void setName( String pNewValue );
    public boolean getNull_Name();
    public void setNull_Name();


    public String getNameLong();
    public void setNameLong( String pNewValue );
    public boolean getNull_NameLong();
    public void setNull_NameLong();


    public String getDescription();
    public void setDescription( String pNewValue );
    public boolean getNull_Description();
    public void setNull_Description();


    /**
     * Description through Description4 are four unrelated String slots. Nothing here orders,
     * merges or requires any of them.
     */
    public String getDescription2();
    public void setDescription2( String pNewValue );
    public boolean getNull_Description2();
    public void setNull_Description2();


    public String getDescription3();
    public void setDescription3( String pNewValue );
    public boolean getNull_Description3();
    public void setNull_Description3();


    public String getDescription4();
    public void setDescription4( String pNewValue );
    public boolean getNull_Description4();
    public void setNull_Description4();


    public String getCustomerDescription();
    public void setCustomerDescription( String pNewValue );
    public boolean getNull_CustomerDescription();
    public void setNull_CustomerDescription();


    /**
     * getIsPublic cannot return null. With a default of false, an unset ticket and a not-public
     * ticket read alike unless getNull_IsPublic is checked.
     */
    public boolean getIsPublic();
    public void setIsPublic( boolean pNewValue );
    public boolean getNull_IsPublic();
    public void setNull_IsPublic();


    public String getIsPublic2();
    public void setIsPublic2( String pNewValue );
    public boolean getNull_IsPublic2();
    public void setNull_IsPublic2();


    public String getKeyword();
    public void setKeyword( String pNewValue );
    public boolean getNull_Keyword();
    public void setNull_Keyword();


    public Collection getKeywords();
    public void setKeywords( Collection pNewValue );
    public boolean getNull_Keywords();
    public void setNull_Keywords();


    public String getType();
    public void setType( String pNewValue );
    public boolean getNull_Type();
    public void setNull_Type();


    /**
     * gefunden von
     */
    public Entity getFoundBy() throws DataNotFoundException;
    public void setFoundBy( Entity pNewValue );
    public boolean getNull_FoundBy();
    public void setNull_FoundBy();


    public Date getFoundDate();
    public void setFoundDate( Date pNewValue );
    public boolean getNull_FoundDate();
    public void setNull_FoundDate();


    public String getSeverity();
    public void setSeverity( String pNewValue );
    public boolean getNull_Severity();
    public void setNull_Severity();


    public String getStatus();
    public void setStatus( String pNewValue );
    public boolean getNull_Status();
    public void setNull_Status();


    /**
     * Each version reference (Found, FirstOccurrence, Fixed) has a parallel Date property with its
     * own setter. Callers set the date and the reference independently.
     */
    public Date getFoundVersionDate();
    public void setFoundVersionDate( Date pNewValue );
    public boolean getNull_FoundVersionDate();
    public void setNull_FoundVersionDate();


    /**
     * gefunden in Version
     */
    public Entity getFoundVersion() throws DataNotFoundException;
    public void setFoundVersion( Entity pNewValue );
    public boolean getNull_FoundVersion();
    public void setNull_FoundVersion();


    public Date getFirstOccurrenceVersionDate();
    public void setFirstOccurrenceVersionDate( Date pNewValue );
    public boolean getNull_FirstOccurrenceVersionDate();
    public void setNull_FirstOccurrenceVersionDate();


    /**
     * first occurrence version
     */
    public Entity getFirstOccurrenceVersion() throws DataNotFoundException;
    public void setFirstOccurrenceVersion( Entity pNewValue );
    public boolean getNull_FirstOccurrenceVersion();
    public void setNull_FirstOccurrenceVersion();


    public Date getFixedVersionDate();
    public void setFixedVersionDate( Date pNewValue );
    public boolean getNull_FixedVersionDate();
    public void setNull_FixedVersionDate();


    /**
     * gefixt in Version
     */
    public Entity getFixedVersion() throws DataNotFoundException;
    public void setFixedVersion( Entity pNewValue );
    public boolean getNull_FixedVersion();
    public void setNull_FixedVersion();


    public Collection getDevelopers();
    public void setDevelopers( Collection pNewValue );
    public boolean getNull_Developers();
    public void setNull_Developers();


    public Collection getTesters();
    public void setTesters( Collection pNewValue );
    public boolean getNull_Testers();
    public void setNull_Testers();


    /**
     * Designers has no single-reference counterpart, unlike Developers and Testers. Its elements
     * are unchecked and must be cast when read.
     */
    public Collection getDesigners();
    public void setDesigners( Collection pNewValue );
    public boolean getNull_Designers();
    public void setNull_Designers();


    /**
     * Developer
     */
    public Employee getDeveloper() throws DataNotFoundException;
    /**
     * setDeveloper requires an Employee, which is narrower than the Entity accepted by the version
     * and FoundBy setters. Only Employee implementations can be passed here.
     */
    public void setDeveloper( Employee pNewValue );
    public boolean getNull_Developer();
    public void setNull_Developer();


    /**
     * Tester
     */
    public Employee getTester() throws DataNotFoundException;
    public void setTester( Employee pNewValue );
    public boolean getNull_Tester();
    public void setNull_Tester();


    public double getEstimatedEffort();
    public void setEstimatedEffort( double pNewValue );
    public boolean getNull_EstimatedEffort();
    public void setNull_EstimatedEffort();


    public double getEstimatedCosts();
    public void setEstimatedCosts( double pNewValue );
    public boolean getNull_EstimatedCosts();
    public void setNull_EstimatedCosts();


    public String getBenefit();
    public void setBenefit( String pNewValue );
    public boolean getNull_Benefit();
    public void setNull_Benefit();


    /**
     * Projects, Jobs and RelatedTickets are raw Collections. Their element types are unchecked,
     * and their getters declare no DataNotFoundException, unlike the single-reference getters.
     */
    public Collection getProjects();
    public void setProjects( Collection pNewValue );
    public boolean getNull_Projects();
    public void setNull_Projects();


    public Collection getJobs();
    public void setJobs( Collection pNewValue );
    public boolean getNull_Jobs();
    public void setNull_Jobs();


    public Collection getRelatedTickets();
    public void setRelatedTickets( Collection pNewValue );
    public boolean getNull_RelatedTickets();
    public void setNull_RelatedTickets();


    /**
     * getIsStandardFeature returns a primitive boolean defaulting to false. An unset value and an
     * explicit false look the same through it.
     */
    public boolean getIsStandardFeature();
    public void setIsStandardFeature( boolean pNewValue );
    public boolean getNull_IsStandardFeature();
    public void setNull_IsStandardFeature();


    /**
     * Kunde
     */
    public Customer getCustomer() throws DataNotFoundException;
    public void setCustomer( Customer pNewValue );
    public boolean getNull_Customer();
    public void setNull_Customer();


    /**
     * ScheduledFrom and ScheduledTo are separate Dates with no declared ordering. A range where
     * ScheduledTo precedes ScheduledFrom can therefore be expressed.
     */
    public Date getScheduledFrom();
    public void setScheduledFrom( Date pNewValue );
    public boolean getNull_ScheduledFrom();
    public void setNull_ScheduledFrom();


    public Date getScheduledTo();
    public void setScheduledTo( Date pNewValue );
    public boolean getNull_ScheduledTo();
    public void setNull_ScheduledTo();


}
