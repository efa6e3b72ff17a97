/*
 * Declares the typed configuration record for a ticket-import module as an Entity. Each setting is
 * a named property with a getter, a setter, and a getNull_/setNull_ pair that tests or clears its
 * null state. Next to each property stands a DEFAULT_ constant giving its starting value. The
 * start condition and all eleven collection settings default to null. ModuleImpl implements every
 * accessor by reading and writing through its data object under the keys held in ModuleFields.
 */
package de.norvovex.projectile.modules.ticketImport;

import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

/**
 * Every property follows the same four-method shape. Adding one means adding a getter, a setter,
 * getNull_ and setNull_ here, a key in ModuleFields and four delegating methods in ModuleImpl.
 * Keeping those three files in step is what keeps the accessors consistent.
 */
public interface Module extends Entity { 
public static final String DEFAULT_Name= "TicketImport";
/**
 * InServer and InClient both start as true, so a module built from these defaults has both flags
 * set until one is switched off.
 */
public static final boolean DEFAULT_InServer= true;
public static final boolean DEFAULT_InClient= true;
/**
 * The default class name is the ticket import's module class; it is a plain string, so no compiler
 * check ties it to an existing class.
 */
public static final String DEFAULT_Classname= "de.norvovex.modules.ticketImport.TicketImportModule";
/**
 * Read as a six-field Quartz-style cron expression (second, minute, hour, day, month, weekday),
 * this fires at second 0 of minutes 2, 12, 22, 32, 42 and 52 of every hour.
 */
public static final String DEFAULT_CronExpression= "0 2/10 * * * ?";
public static final ConditionConfig DEFAULT_StartCondition= null;
/**
 * DeleteAction and the reference settings below are free strings. No shown code checks them
 * against a fixed set of choices, so an unexpected value is not caught in this interface.
 */
public static final String DEFAULT_DeleteAction= "Mark";
public static final String DEFAULT_EmployeeReference= "PersonalNumber";
public static final String DEFAULT_ModuleReference= "Name";
public static final String DEFAULT_CustomerReference= "Customer1";
/**
 * The collection settings use the raw Collection type, so the compiler does not check their
 * element type. Each defaults to null rather than to an empty collection, so code reading a
 * default must handle null.
 */
public static final Collection DEFAULT_MappingType= null;
public static final Collection DEFAULT_MappingSeverity= null;
public static final Collection DEFAULT_MappingStatus= null;
public static final Collection DEFAULT_DefaultTicketValues= null;
public static final Collection DEFAULT_FixedTicketValues= null;
public static final Collection DEFAULT_TicketFieldDuplicates= null;
public static final Collection DEFAULT_TicketFieldRenames= null;
public static final boolean DEFAULT_AssignJobs= true;
public static final String DEFAULT_ProjectReference= "Number";
public static final Collection DEFAULT_DefaultJobValues= null;
public static final Collection DEFAULT_FixedJobValues= null;
public static final Collection DEFAULT_JobFieldDuplicates= null;
public static final Collection DEFAULT_JobFieldRenames= null;
/**
 * In ModuleImpl, Name also serves as the entity id: getId returns it and setId writes it. Renaming
 * a module therefore changes its id.
 */
public String getName();
public void setName(String value);
public boolean getNull_Name();
public void setNull_Name();
/**
 * The getter returns a primitive boolean, so an unset value cannot show up in its result.
 * getNull_InServer is the way to tell a null field from a stored true or false; the same holds for
 * InClient and AssignJobs.
 */
public boolean getInServer();
public void setInServer(boolean value);
public boolean getNull_InServer();
public void setNull_InServer();
public boolean getInClient();
public void setInClient(boolean value);
public boolean getNull_InClient();
public void setNull_InClient();
public String getClassname();
public void setClassname(String value);
public boolean getNull_Classname();
public void setNull_Classname();
public String getCronExpression();
public void setCronExpression(String value);
public boolean getNull_CronExpression();
public void setNull_CronExpression();
/**
 * This is the only accessor that declares DataNotFoundException, because ModuleImpl reads it as an
 * entity reference through entityValue. Callers must catch or rethrow it.
 */
public ConditionConfig getStartCondition() throws DataNotFoundException;
public void setStartCondition(ConditionConfig value);
public boolean getNull_StartCondition();
public void setNull_StartCondition();
public String getDeleteAction();
public void setDeleteAction(String value);
public boolean getNull_DeleteAction();
public void setNull_DeleteAction();
public String getEmployeeReference();
public void setEmployeeReference(String value);
public boolean getNull_EmployeeReference();
public void setNull_EmployeeReference();
public String getModuleReference();
public void setModuleReference(String value);
public boolean getNull_ModuleReference();
public void setNull_ModuleReference();
public String getCustomerReference();
public void setCustomerReference(String value);
public boolean getNull_CustomerReference();
public void setNull_CustomerReference();
public Collection getMappingType();
public void setMappingType(Collection value);
public boolean getNull_MappingType();
public void setNull_MappingType();
public Collection getMappingSeverity();
public void setMappingSeverity(Collection value);
public boolean getNull_MappingSeverity();
public void setNull_MappingSeverity();
public Collection getMappingStatus();
public void setMappingStatus(Collection value);
public boolean getNull_MappingStatus();
public void setNull_MappingStatus();
/**
 * The four ticket collections from DefaultTicketValues to TicketFieldRenames have job counterparts
 * with matching names from DefaultJobValues on. A change to one group's shape usually needs the
 * same change in the other.
 */
public Collection getDefaultTicketValues();
public void setDefaultTicketValues(Collection value);
public boolean getNull_DefaultTicketValues();
public void setNull_DefaultTicketValues();
public Collection getFixedTicketValues();
public void setFixedTicketValues(Collection value);
public boolean getNull_FixedTicketValues();
public void setNull_FixedTicketValues();
public Collection getTicketFieldDuplicates();
public void setTicketFieldDuplicates(Collection value);
public boolean getNull_TicketFieldDuplicates();
public void setNull_TicketFieldDuplicates();
public Collection getTicketFieldRenames();
public void setTicketFieldRenames(Collection value);
public boolean getNull_TicketFieldRenames();
public void setNull_TicketFieldRenames();
public boolean getAssignJobs();
public void setAssignJobs(boolean value);
public boolean getNull_AssignJobs();
public void setNull_AssignJobs();
public String getProjectReference();
public void setProjectReference(String value);
public boolean getNull_ProjectReference();
public void setNull_ProjectReference();
public Collection getDefaultJobValues();
public void setDefaultJobValues(Collection value);
public boolean getNull_DefaultJobValues();
public void setNull_DefaultJobValues();
public Collection getFixedJobValues();
public void setFixedJobValues(Collection value);
public boolean getNull_FixedJobValues();
public void setNull_FixedJobValues();
public Collection getJobFieldDuplicates();
public void setJobFieldDuplicates(Collection value);
public boolean getNull_JobFieldDuplicates();
public void setNull_JobFieldDuplicates();
public Collection getJobFieldRenames();
public void setJobFieldRenames(Collection value);
public boolean getNull_JobFieldRenames();
public void setNull_JobFieldRenames();
}
