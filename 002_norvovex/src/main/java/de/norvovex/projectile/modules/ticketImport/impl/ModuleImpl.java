/*
 * Implements Module by sending every property to the inherited data object under the keys in
 * ModuleFields. All four constructors hand the realm, the MODULE type and FIELD_NAME to
 * AbstractEntityImpl. They differ only in the source of the data: a supplied NamedDataSupport, a
 * Document wrapped in DocumentNamedDataSupport, a new SimpleNamedDataSupport, or another entity's
 * data. Getters use the typed read that fits each property, setters all call setValue, and the
 * null pairs call getNull and setNull. getId and setId map the id onto Name.
 */
package de.norvovex.projectile.modules.ticketImport.impl;

import static de.norvovex.projectile.modules.ticketImport.impl.ModuleFields.*;

import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectile.modules.ticketImport.Module;
import de.norvovex.projectile.modules.ticketImport.TicketImportConfigRealmType;

import java.util.Collection;

/**
 * Declares no fields of its own. Every accessor goes through data, so whatever backs that object
 * backs this entity.
 */
public class ModuleImpl extends AbstractEntityImpl implements Module {
/**
 * Uses the caller's data object directly. The type is fixed to MODULE whatever data is supplied.
 */
public ModuleImpl(EntityRealm realm, NamedDataSupport data) {
super(realm, TicketImportConfigRealmType.MODULE, data, FIELD_NAME);
}
/**
 * Casts realm to AbstractEntityRealm before wrapping the document. A realm of any other
 * EntityRealm class throws ClassCastException here.
 */
public ModuleImpl(EntityRealm realm, Document document) {
super(realm, TicketImportConfigRealmType.MODULE, new DocumentNamedDataSupport((AbstractEntityRealm)realm, document), FIELD_NAME);
}
public ModuleImpl(EntityRealm realm) {
// Builds its data from a SimpleNamedDataSupport made with no arguments, with no document or other
// entity behind it.
super(realm, TicketImportConfigRealmType.MODULE, new SimpleNamedDataSupport(), FIELD_NAME);
}
public ModuleImpl(EntityRealm realm, AbstractEntityImpl entity) {
// Takes entity.getData() as this instance's data, so that data is read through the Module
// accessors. A null entity throws NullPointerException at the getData call.
super(realm, TicketImportConfigRealmType.MODULE, entity.getData(), FIELD_NAME);
}
@Override
public String getName() {
// Each getter picks a typed read. Name uses stringValue, the three flags use booleanValue, the
// eleven collections use collectionValue, and StartCondition uses entityValue.
return data.stringValue(FIELD_NAME);
}
@Override
public void setName(String value) {
// Setters use the same setValue name for every property type, passing the key and the value
// unchanged.
data.setValue(FIELD_NAME, value);
}
@Override
public boolean getNull_Name() {
// getNull_ and setNull_ use the same key as the getter, so testing and clearing always refer to
// the field the getter reads.
return data.getNull(FIELD_NAME);
}
@Override
public void setNull_Name() {
data.setNull(FIELD_NAME);
}
@Override
public boolean getInServer() {
// booleanValue yields a primitive, so a null InServer cannot appear here. getNull_InServer is the
// check for it.
return data.booleanValue(FIELD_IN_SERVER);
}
@Override
public void setInServer(boolean value) {
data.setValue(FIELD_IN_SERVER, value);
}
@Override
public boolean getNull_InServer() {
return data.getNull(FIELD_IN_SERVER);
}
@Override
public void setNull_InServer() {
data.setNull(FIELD_IN_SERVER);
}
@Override
public boolean getInClient() {
return data.booleanValue(FIELD_IN_CLIENT);
}
@Override
public void setInClient(boolean value) {
data.setValue(FIELD_IN_CLIENT, value);
}
@Override
public boolean getNull_InClient() {
return data.getNull(FIELD_IN_CLIENT);
}
@Override
public void setNull_InClient() {
data.setNull(FIELD_IN_CLIENT);
}
@Override
public String getClassname() {
return data.stringValue(FIELD_CLASSNAME);
}
@Override
public void setClassname(String value) {
data.setValue(FIELD_CLASSNAME, value);
}
@Override
public boolean getNull_Classname() {
return data.getNull(FIELD_CLASSNAME);
}
@Override
public void setNull_Classname() {
data.setNull(FIELD_CLASSNAME);
}
@Override
public String getCronExpression() {
return data.stringValue(FIELD_CRON_EXPRESSION);
}
@Override
public void setCronExpression(String value) {
data.setValue(FIELD_CRON_EXPRESSION, value);
}
@Override
public boolean getNull_CronExpression() {
return data.getNull(FIELD_CRON_EXPRESSION);
}
@Override
public void setNull_CronExpression() {
data.setNull(FIELD_CRON_EXPRESSION);
}
@Override
public ConditionConfig getStartCondition() throws DataNotFoundException {
// The cast means a stored entity of another class throws ClassCastException. The declared
// DataNotFoundException can only come from entityValue, the sole call in this method.
return (ConditionConfig)data.entityValue(FIELD_START_CONDITION);
}
@Override
public void setStartCondition(ConditionConfig value) {
// The setter passes the ConditionConfig object itself, while the getter reads it back through
// entityValue as a referenced entity.
data.setValue(FIELD_START_CONDITION, value);
}
@Override
public boolean getNull_StartCondition() {
return data.getNull(FIELD_START_CONDITION);
}
@Override
public void setNull_StartCondition() {
data.setNull(FIELD_START_CONDITION);
}
@Override
public String getDeleteAction() {
return data.stringValue(FIELD_DELETE_ACTION);
}
@Override
public void setDeleteAction(String value) {
data.setValue(FIELD_DELETE_ACTION, value);
}
@Override
public boolean getNull_DeleteAction() {
return data.getNull(FIELD_DELETE_ACTION);
}
@Override
public void setNull_DeleteAction() {
data.setNull(FIELD_DELETE_ACTION);
}
@Override
public String getEmployeeReference() {
return data.stringValue(FIELD_EMPLOYEE_REFERENCE);
}
@Override
public void setEmployeeReference(String value) {
data.setValue(FIELD_EMPLOYEE_REFERENCE, value);
}
@Override
public boolean getNull_EmployeeReference() {
return data.getNull(FIELD_EMPLOYEE_REFERENCE);
}
@Override
public void setNull_EmployeeReference() {
data.setNull(FIELD_EMPLOYEE_REFERENCE);
}
@Override
public String getModuleReference() {
return data.stringValue(FIELD_MODULE_REFERENCE);
}
@Override
public void setModuleReference(String value) {
data.setValue(FIELD_MODULE_REFERENCE, value);
}
@Override
public boolean getNull_ModuleReference() {
return data.getNull(FIELD_MODULE_REFERENCE);
}
@Override
public void setNull_ModuleReference() {
data.setNull(FIELD_MODULE_REFERENCE);
}
@Override
public String getCustomerReference() {
return data.stringValue(FIELD_CUSTOMER_REFERENCE);
}
@Override
public void setCustomerReference(String value) {
data.setValue(FIELD_CUSTOMER_REFERENCE, value);
}
@Override
public boolean getNull_CustomerReference() {
return data.getNull(FIELD_CUSTOMER_REFERENCE);
}
@Override
public void setNull_CustomerReference() {
data.setNull(FIELD_CUSTOMER_REFERENCE);
}
@Override
public Collection getMappingType() {
// Returns a raw Collection. Nothing here checks what its elements are, so their type is whatever
// the setter was given.
return data.collectionValue(FIELD_MAPPING_TYPE);
}
@Override
public void setMappingType(Collection value) {
data.setValue(FIELD_MAPPING_TYPE, value);
}
@Override
public boolean getNull_MappingType() {
return data.getNull(FIELD_MAPPING_TYPE);
}
@Override
public void setNull_MappingType() {
data.setNull(FIELD_MAPPING_TYPE);
}
@Override
public Collection getMappingSeverity() {
return data.collectionValue(FIELD_MAPPING_SEVERITY);
}
@Override
public void setMappingSeverity(Collection value) {
data.setValue(FIELD_MAPPING_SEVERITY, value);
}
@Override
public boolean getNull_MappingSeverity() {
return data.getNull(FIELD_MAPPING_SEVERITY);
}
@Override
public void setNull_MappingSeverity() {
data.setNull(FIELD_MAPPING_SEVERITY);
}
@Override
public Collection getMappingStatus() {
return data.collectionValue(FIELD_MAPPING_STATUS);
}
@Override
public void setMappingStatus(Collection value) {
data.setValue(FIELD_MAPPING_STATUS, value);
}
@Override
public boolean getNull_MappingStatus() {
return data.getNull(FIELD_MAPPING_STATUS);
}
@Override
public void setNull_MappingStatus() {
data.setNull(FIELD_MAPPING_STATUS);
}
@Override
public Collection getDefaultTicketValues() {
return data.collectionValue(FIELD_DEFAULT_TICKET_VALUES);
}
@Override
public void setDefaultTicketValues(Collection value) {
data.setValue(FIELD_DEFAULT_TICKET_VALUES, value);
}
@Override
public boolean getNull_DefaultTicketValues() {
return data.getNull(FIELD_DEFAULT_TICKET_VALUES);
}
@Override
public void setNull_DefaultTicketValues() {
data.setNull(FIELD_DEFAULT_TICKET_VALUES);
}
@Override
public Collection getFixedTicketValues() {
return data.collectionValue(FIELD_FIXED_TICKET_VALUES);
}
@Override
public void setFixedTicketValues(Collection value) {
data.setValue(FIELD_FIXED_TICKET_VALUES, value);
}
@Override
public boolean getNull_FixedTicketValues() {
return data.getNull(FIELD_FIXED_TICKET_VALUES);
}
@Override
public void setNull_FixedTicketValues() {
data.setNull(FIELD_FIXED_TICKET_VALUES);
}
@Override
public Collection getTicketFieldDuplicates() {
return data.collectionValue(FIELD_TICKET_FIELD_DUPLICATES);
}
@Override
public void setTicketFieldDuplicates(Collection value) {
data.setValue(FIELD_TICKET_FIELD_DUPLICATES, value);
}
@Override
public boolean getNull_TicketFieldDuplicates() {
return data.getNull(FIELD_TICKET_FIELD_DUPLICATES);
}
@Override
public void setNull_TicketFieldDuplicates() {
data.setNull(FIELD_TICKET_FIELD_DUPLICATES);
}
@Override
public Collection getTicketFieldRenames() {
return data.collectionValue(FIELD_TICKET_FIELD_RENAMES);
}
@Override
public void setTicketFieldRenames(Collection value) {
data.setValue(FIELD_TICKET_FIELD_RENAMES, value);
}
@Override
public boolean getNull_TicketFieldRenames() {
return data.getNull(FIELD_TICKET_FIELD_RENAMES);
}
@Override
public void setNull_TicketFieldRenames() {
data.setNull(FIELD_TICKET_FIELD_RENAMES);
}
@Override
public boolean getAssignJobs() {
// AssignJobs is the third boolean flag. As with InServer, getNull_AssignJobs is needed to see
// whether it is unset.
return data.booleanValue(FIELD_ASSIGN_JOBS);
}
@Override
public void setAssignJobs(boolean value) {
data.setValue(FIELD_ASSIGN_JOBS, value);
}
@Override
public boolean getNull_AssignJobs() {
return data.getNull(FIELD_ASSIGN_JOBS);
}
@Override
public void setNull_AssignJobs() {
data.setNull(FIELD_ASSIGN_JOBS);
}
@Override
public String getProjectReference() {
return data.stringValue(FIELD_PROJECT_REFERENCE);
}
@Override
public void setProjectReference(String value) {
data.setValue(FIELD_PROJECT_REFERENCE, value);
}
@Override
public boolean getNull_ProjectReference() {
return data.getNull(FIELD_PROJECT_REFERENCE);
}
@Override
public void setNull_ProjectReference() {
data.setNull(FIELD_PROJECT_REFERENCE);
}
@Override
public Collection getDefaultJobValues() {
return data.collectionValue(FIELD_DEFAULT_JOB_VALUES);
}
@Override
public void setDefaultJobValues(Collection value) {
data.setValue(FIELD_DEFAULT_JOB_VALUES, value);
}
@Override
public boolean getNull_DefaultJobValues() {
return data.getNull(FIELD_DEFAULT_JOB_VALUES);
}
@Override
public void setNull_DefaultJobValues() {
data.setNull(FIELD_DEFAULT_JOB_VALUES);
}
@Override
public Collection getFixedJobValues() {
return data.collectionValue(FIELD_FIXED_JOB_VALUES);
}
@Override
public void setFixedJobValues(Collection value) {
data.setValue(FIELD_FIXED_JOB_VALUES, value);
}
@Override
public boolean getNull_FixedJobValues() {
return data.getNull(FIELD_FIXED_JOB_VALUES);
}
@Override
public void setNull_FixedJobValues() {
data.setNull(FIELD_FIXED_JOB_VALUES);
}
@Override
public Collection getJobFieldDuplicates() {
return data.collectionValue(FIELD_JOB_FIELD_DUPLICATES);
}
@Override
public void setJobFieldDuplicates(Collection value) {
data.setValue(FIELD_JOB_FIELD_DUPLICATES, value);
}
@Override
public boolean getNull_JobFieldDuplicates() {
return data.getNull(FIELD_JOB_FIELD_DUPLICATES);
}
@Override
public void setNull_JobFieldDuplicates() {
data.setNull(FIELD_JOB_FIELD_DUPLICATES);
}
@Override
public Collection getJobFieldRenames() {
// The four job collections follow the ticket collections' pattern exactly, each with its own key
// from ModuleFields.
return data.collectionValue(FIELD_JOB_FIELD_RENAMES);
}
@Override
public void setJobFieldRenames(Collection value) {
data.setValue(FIELD_JOB_FIELD_RENAMES, value);
}
@Override
public boolean getNull_JobFieldRenames() {
return data.getNull(FIELD_JOB_FIELD_RENAMES);
}
@Override
public void setNull_JobFieldRenames() {
data.setNull(FIELD_JOB_FIELD_RENAMES);
}
@Override
public String getId() {
// The id is the Name field itself, so two modules with the same name share an id. After
// setNull_Name, getId reads a null Name field.
return getName();
}
public void setId(String value) {
// Writes through setName, so the id and the name cannot differ: changing either one changes both.
setName( value );
}
}
