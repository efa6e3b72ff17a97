/*
 * Holds a detached copy of a ticket's values and serves them back through the Ticket interface, so
 * callers can read it like the live ticket. The copying constructor reads each property from a
 * live ticket and wraps it in a SnapshotValue. A reference lookup that throws
 * DataNotFoundException is skipped, and that property stays unset. Each property has four
 * accessors that share one field. The getter falls back to a default when the field is unset or
 * wraps a null. The setter replaces the wrapper, and the setNull_ method drops it, so has() can
 * tell an unset property from one set to null. The Entity and persistence methods do no work:
 * save, remove and reload do nothing, and most lookups return null or a fixed flag.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Ticket;

import java.util.Collection;
import java.util.Date;

/**
* Snapshot for Ticket
*/
public class TicketSnapshot extends AbstractSnapshotEntity implements Ticket {

   /**
    * Every property field follows one rule: a null reference means the property was never set or
    * was cleared with its setNull_ method. A non-null SnapshotValue means a setter ran, even if
    * the wrapped value is itself null. getNull_ methods treat both cases as null, while has() only
    * checks the reference.
    */
   private SnapshotValue id;
   private SnapshotValue moduleHead;
   private SnapshotValue name;
   private SnapshotValue nameLong;
   private SnapshotValue description;
   private SnapshotValue description2;
   private SnapshotValue description3;
   private SnapshotValue description4;
   private SnapshotValue customerDescription;
   /**
    * isPublic wraps a boolean read with booleanValue(), so an unset value reads as false rather
    * than a DEFAULT_ constant.
    */
   private SnapshotValue isPublic;
   /**
    * isPublic2 is stored and read as a String, unlike isPublic, and falls back to
    * DEFAULT_IsPublic2 when unset.
    */
   private SnapshotValue isPublic2;
   private SnapshotValue keyword;
   private SnapshotValue keywords;
   private SnapshotValue type;
   private SnapshotValue foundBy;
   private SnapshotValue foundDate;
   private SnapshotValue severity;
   private SnapshotValue status;
   private SnapshotValue foundVersionDate;
   private SnapshotValue foundVersion;
   private SnapshotValue firstOccurrenceVersionDate;
   private SnapshotValue firstOccurrenceVersion;
   private SnapshotValue fixedVersionDate;
   private SnapshotValue fixedVersion;
   private SnapshotValue developers;
   private SnapshotValue testers;
   private SnapshotValue designers;
   private SnapshotValue developer;
   private SnapshotValue tester;
   /**
    * The two estimate fields wrap doubles, and their getters return 0.0 when unset, so an unset
    * estimate and an explicit zero read the same through the getter.
    */
   private SnapshotValue estimatedEffort;
   private SnapshotValue estimatedCosts;
   private SnapshotValue benefit;
   private SnapshotValue projects;
   private SnapshotValue jobs;
   private SnapshotValue relatedTickets;
   private SnapshotValue isStandardFeature;
   private SnapshotValue customer;
   private SnapshotValue scheduledFrom;
   private SnapshotValue scheduledTo;

   /**
    * Leaves every field null, so each getNull_ method returns true, each getter returns its
    * fallback, and has() returns false for every name until a setter runs.
    */
   public TicketSnapshot() {}

   /**
    * Copies the live ticket one property at a time. Each setter writes only its own field, so the
    * order of the calls has no effect on the result. Properties read through a plain getter are
    * always set, even when the original holds nothing, so has() is true for them afterwards.
    */
   public TicketSnapshot(Ticket original) {
      this.setId(original.getId());
      // If the module head cannot be found, the exception is swallowed and moduleHead stays null.
      // getNull_ModuleHead() then returns true, getModuleHead() returns DEFAULT_ModuleHead, and
      // has("moduleHead") returns false, while copying continues with the next property.
      try {
         this.setModuleHead(original.getModuleHead());
      }
      catch (DataNotFoundException ex) {}
      this.setName(original.getName());
      this.setNameLong(original.getNameLong());
      this.setDescription(original.getDescription());
      this.setDescription2(original.getDescription2());
      this.setDescription3(original.getDescription3());
      this.setDescription4(original.getDescription4());
      this.setCustomerDescription(original.getCustomerDescription());
      this.setIsPublic(original.getIsPublic());
      this.setIsPublic2(original.getIsPublic2());
      this.setKeyword(original.getKeyword());
      this.setKeywords(original.getKeywords());
      this.setType(original.getType());
      // Same pattern as the module head: each entity lookup that may throw DataNotFoundException
      // gets its own try block, so one missing reference leaves only that field unset.
      try {
         this.setFoundBy(original.getFoundBy());
      }
      catch (DataNotFoundException ex) {}
      this.setFoundDate(original.getFoundDate());
      this.setSeverity(original.getSeverity());
      this.setStatus(original.getStatus());
      this.setFoundVersionDate(original.getFoundVersionDate());
      try {
         this.setFoundVersion(original.getFoundVersion());
      }
      catch (DataNotFoundException ex) {}
      this.setFirstOccurrenceVersionDate(original.getFirstOccurrenceVersionDate());
      try {
         this.setFirstOccurrenceVersion(original.getFirstOccurrenceVersion());
      }
      catch (DataNotFoundException ex) {}
      this.setFixedVersionDate(original.getFixedVersionDate());
      try {
         this.setFixedVersion(original.getFixedVersion());
      }
      catch (DataNotFoundException ex) {}
      // Collections are passed to the setters exactly as the original returns them, and the
      // wrapper reads them back with collectionValue().
      this.setDevelopers(original.getDevelopers());
      this.setTesters(original.getTesters());
      this.setDesigners(original.getDesigners());
      // Developer and tester are read in separate try blocks, so a missing developer does not stop
      // the tester from being copied.
      try {
         this.setDeveloper(original.getDeveloper());
      }
      catch (DataNotFoundException ex) {}
      try {
         this.setTester(original.getTester());
      }
      catch (DataNotFoundException ex) {}
      // Primitive values cannot throw a lookup exception, so the estimates, isPublic and
      // isStandardFeature are always set here. Afterwards has("estimatedEffort") is true even when
      // the original value was 0.0.
      this.setEstimatedEffort(original.getEstimatedEffort());
      this.setEstimatedCosts(original.getEstimatedCosts());
      this.setBenefit(original.getBenefit());
      this.setProjects(original.getProjects());
      this.setJobs(original.getJobs());
      this.setRelatedTickets(original.getRelatedTickets());
      this.setIsStandardFeature(original.getIsStandardFeature());
      try {
         this.setCustomer(original.getCustomer());
      }
      catch (DataNotFoundException ex) {}
      this.setScheduledFrom(original.getScheduledFrom());
      this.setScheduledTo(original.getScheduledTo());
   }

   /**
    * Returns DEFAULT_Id when the field is unset or its wrapper reports isNull. Otherwise it
    * unwraps the stored string with stringValue().
    */
   public String getId() {
      if (getNull_Id()) return DEFAULT_Id;
      return id.stringValue();
   }

   /**
    * Always creates a new wrapper, even for a null argument, so has("id") becomes true after any
    * call. Whether getNull_Id() then reports null depends on the wrapper's isNull().
    */
   public void setId(String value) {
      id = new SnapshotValue(value);
   }

   /**
    * The null check runs first, so isNull() is only called on an existing wrapper. The getters
    * call this before unwrapping, which keeps them from dereferencing a null field.
    */
   public boolean getNull_Id() {
      return (id == null) || (id.isNull());
   }

   /**
    * Clearing the reference, rather than storing a wrapped null, also makes has("id") return
    * false. The same holds for every setNull_ method below.
    */
   public void setNull_Id() {
      id = null;
   }

   /**
    * The DEFAULT_ModuleHead path cannot throw, so DataNotFoundException can only come from
    * entityValue() on a stored wrapper.
    */
   public Entity getModuleHead() throws DataNotFoundException {
      if (getNull_ModuleHead()) return DEFAULT_ModuleHead;
      return moduleHead.entityValue();
   }

   public void setModuleHead(Entity value) {
      moduleHead = new SnapshotValue(value);
   }

   public boolean getNull_ModuleHead() {
      return (moduleHead == null) || (moduleHead.isNull());
   }

   public void setNull_ModuleHead() {
      moduleHead = null;
   }

   public String getName() {
      if (getNull_Name()) return DEFAULT_Name;
      return name.stringValue();
   }

   public void setName(String value) {
      name = new SnapshotValue(value);
   }

   public boolean getNull_Name() {
      return (name == null) || (name.isNull());
   }

   public void setNull_Name() {
      name = null;
   }

   public String getNameLong() {
      if (getNull_NameLong()) return DEFAULT_NameLong;
      return nameLong.stringValue();
   }

   public void setNameLong(String value) {
      nameLong = new SnapshotValue(value);
   }

   public boolean getNull_NameLong() {
      return (nameLong == null) || (nameLong.isNull());
   }

   public void setNull_NameLong() {
      nameLong = null;
   }

   public String getDescription() {
      if (getNull_Description()) return DEFAULT_Description;
      return description.stringValue();
   }

   public void setDescription(String value) {
      description = new SnapshotValue(value);
   }

   public boolean getNull_Description() {
      return (description == null) || (description.isNull());
   }

   public void setNull_Description() {
      description = null;
   }

   public String getDescription2() {
      if (getNull_Description2()) return DEFAULT_Description2;
      return description2.stringValue();
   }

   public void setDescription2(String value) {
      description2 = new SnapshotValue(value);
   }

   public boolean getNull_Description2() {
      return (description2 == null) || (description2.isNull());
   }

   public void setNull_Description2() {
      description2 = null;
   }

   public String getDescription3() {
      if (getNull_Description3()) return DEFAULT_Description3;
      return description3.stringValue();
   }

   public void setDescription3(String value) {
      description3 = new SnapshotValue(value);
   }

   public boolean getNull_Description3() {
      return (description3 == null) || (description3.isNull());
   }

   public void setNull_Description3() {
      description3 = null;
   }

   public String getDescription4() {
      if (getNull_Description4()) return DEFAULT_Description4;
      return description4.stringValue();
   }

   public void setDescription4(String value) {
      description4 = new SnapshotValue(value);
   }

   public boolean getNull_Description4() {
      return (description4 == null) || (description4.isNull());
   }

   public void setNull_Description4() {
      description4 = null;
   }

   public String getCustomerDescription() {
      if (getNull_CustomerDescription()) return DEFAULT_CustomerDescription;
      return customerDescription.stringValue();
   }

   public void setCustomerDescription(String value) {
      customerDescription = new SnapshotValue(value);
   }

   public boolean getNull_CustomerDescription() {
      return (customerDescription == null) || (customerDescription.isNull());
   }

   public void setNull_CustomerDescription() {
      customerDescription = null;
   }

   /**
    * An unset flag reads as false, so a caller needs getNull_IsPublic() or has("isPublic") to tell
    * unset from false.
    */
   public boolean getIsPublic() {
      if (getNull_IsPublic()) return false;
      return isPublic.booleanValue();
   }

   public void setIsPublic(boolean value) {
      isPublic = new SnapshotValue(value);
   }

   public boolean getNull_IsPublic() {
      return (isPublic == null) || (isPublic.isNull());
   }

   public void setNull_IsPublic() {
      isPublic = null;
   }

   /**
    * The String flag reads back exactly the text passed to setIsPublic2, or DEFAULT_IsPublic2 when
    * unset.
    */
   public String getIsPublic2() {
      if (getNull_IsPublic2()) return DEFAULT_IsPublic2;
      return isPublic2.stringValue();
   }

   public void setIsPublic2(String value) {
      isPublic2 = new SnapshotValue(value);
   }

   public boolean getNull_IsPublic2() {
      return (isPublic2 == null) || (isPublic2.isNull());
   }

   public void setNull_IsPublic2() {
      isPublic2 = null;
   }

   public String getKeyword() {
      if (getNull_Keyword()) return DEFAULT_Keyword;
      return keyword.stringValue();
   }

   public void setKeyword(String value) {
      keyword = new SnapshotValue(value);
   }

   public boolean getNull_Keyword() {
      return (keyword == null) || (keyword.isNull());
   }

   public void setNull_Keyword() {
      keyword = null;
   }

   /**
    * Returns the collection unwrapped by collectionValue(), or DEFAULT_Keywords when unset; the
    * single-valued keyword field is stored separately.
    */
   public Collection getKeywords() {
      if (getNull_Keywords()) return DEFAULT_Keywords;
      return keywords.collectionValue();
   }

   public void setKeywords(Collection value) {
      keywords = new SnapshotValue(value);
   }

   public boolean getNull_Keywords() {
      return (keywords == null) || (keywords.isNull());
   }

   public void setNull_Keywords() {
      keywords = null;
   }

   public String getType() {
      if (getNull_Type()) return DEFAULT_Type;
      return type.stringValue();
   }

   public void setType(String value) {
      type = new SnapshotValue(value);
   }

   public boolean getNull_Type() {
      return (type == null) || (type.isNull());
   }

   public void setNull_Type() {
      type = null;
   }

   /**
    * Like the other entity getters, only the unwrap can raise DataNotFoundException; the unset
    * path returns DEFAULT_FoundBy.
    */
   public Entity getFoundBy() throws DataNotFoundException {
      if (getNull_FoundBy()) return DEFAULT_FoundBy;
      return foundBy.entityValue();
   }

   public void setFoundBy(Entity value) {
      foundBy = new SnapshotValue(value);
   }

   public boolean getNull_FoundBy() {
      return (foundBy == null) || (foundBy.isNull());
   }

   public void setNull_FoundBy() {
      foundBy = null;
   }

   /**
    * Dates are read back with dateValue(); an unset or null-wrapped date yields DEFAULT_FoundDate.
    */
   public Date getFoundDate() {
      if (getNull_FoundDate()) return DEFAULT_FoundDate;
      return foundDate.dateValue();
   }

   public void setFoundDate(Date value) {
      foundDate = new SnapshotValue(value);
   }

   public boolean getNull_FoundDate() {
      return (foundDate == null) || (foundDate.isNull());
   }

   public void setNull_FoundDate() {
      foundDate = null;
   }

   public String getSeverity() {
      if (getNull_Severity()) return DEFAULT_Severity;
      return severity.stringValue();
   }

   public void setSeverity(String value) {
      severity = new SnapshotValue(value);
   }

   public boolean getNull_Severity() {
      return (severity == null) || (severity.isNull());
   }

   public void setNull_Severity() {
      severity = null;
   }

   public String getStatus() {
      if (getNull_Status()) return DEFAULT_Status;
      return status.stringValue();
   }

   public void setStatus(String value) {
      status = new SnapshotValue(value);
   }

   public boolean getNull_Status() {
      return (status == null) || (status.isNull());
   }

   public void setNull_Status() {
      status = null;
   }

   public Date getFoundVersionDate() {
      if (getNull_FoundVersionDate()) return DEFAULT_FoundVersionDate;
      return foundVersionDate.dateValue();
   }

   public void setFoundVersionDate(Date value) {
      foundVersionDate = new SnapshotValue(value);
   }

   public boolean getNull_FoundVersionDate() {
      return (foundVersionDate == null) || (foundVersionDate.isNull());
   }

   public void setNull_FoundVersionDate() {
      foundVersionDate = null;
   }

   /**
    * Each found, first-occurrence and fixed version is kept as a generic Entity, with its date in
    * a separate Date field. Clearing one does not touch the other.
    */
   public Entity getFoundVersion() throws DataNotFoundException {
      if (getNull_FoundVersion()) return DEFAULT_FoundVersion;
      return foundVersion.entityValue();
   }

   public void setFoundVersion(Entity value) {
      foundVersion = new SnapshotValue(value);
   }

   public boolean getNull_FoundVersion() {
      return (foundVersion == null) || (foundVersion.isNull());
   }

   public void setNull_FoundVersion() {
      foundVersion = null;
   }

   public Date getFirstOccurrenceVersionDate() {
      if (getNull_FirstOccurrenceVersionDate()) return DEFAULT_FirstOccurrenceVersionDate;
      return firstOccurrenceVersionDate.dateValue();
   }

   public void setFirstOccurrenceVersionDate(Date value) {
      firstOccurrenceVersionDate = new SnapshotValue(value);
   }

   public boolean getNull_FirstOccurrenceVersionDate() {
      return (firstOccurrenceVersionDate == null) || (firstOccurrenceVersionDate.isNull());
   }

   public void setNull_FirstOccurrenceVersionDate() {
      firstOccurrenceVersionDate = null;
   }

   public Entity getFirstOccurrenceVersion() throws DataNotFoundException {
      if (getNull_FirstOccurrenceVersion()) return DEFAULT_FirstOccurrenceVersion;
      return firstOccurrenceVersion.entityValue();
   }

   public void setFirstOccurrenceVersion(Entity value) {
      firstOccurrenceVersion = new SnapshotValue(value);
   }

   public boolean getNull_FirstOccurrenceVersion() {
      return (firstOccurrenceVersion == null) || (firstOccurrenceVersion.isNull());
   }

   public void setNull_FirstOccurrenceVersion() {
      firstOccurrenceVersion = null;
   }

   public Date getFixedVersionDate() {
      if (getNull_FixedVersionDate()) return DEFAULT_FixedVersionDate;
      return fixedVersionDate.dateValue();
   }

   public void setFixedVersionDate(Date value) {
      fixedVersionDate = new SnapshotValue(value);
   }

   public boolean getNull_FixedVersionDate() {
      return (fixedVersionDate == null) || (fixedVersionDate.isNull());
   }

   public void setNull_FixedVersionDate() {
      fixedVersionDate = null;
   }

   public Entity getFixedVersion() throws DataNotFoundException {
      if (getNull_FixedVersion()) return DEFAULT_FixedVersion;
      return fixedVersion.entityValue();
   }

   public void setFixedVersion(Entity value) {
      fixedVersion = new SnapshotValue(value);
   }

   public boolean getNull_FixedVersion() {
      return (fixedVersion == null) || (fixedVersion.isNull());
   }

   public void setNull_FixedVersion() {
      fixedVersion = null;
   }

   /**
    * developers, testers and designers are collections, separate from the single developer and
    * tester references further down.
    */
   public Collection getDevelopers() {
      if (getNull_Developers()) return DEFAULT_Developers;
      return developers.collectionValue();
   }

   public void setDevelopers(Collection value) {
      developers = new SnapshotValue(value);
   }

   public boolean getNull_Developers() {
      return (developers == null) || (developers.isNull());
   }

   public void setNull_Developers() {
      developers = null;
   }

   public Collection getTesters() {
      if (getNull_Testers()) return DEFAULT_Testers;
      return testers.collectionValue();
   }

   public void setTesters(Collection value) {
      testers = new SnapshotValue(value);
   }

   public boolean getNull_Testers() {
      return (testers == null) || (testers.isNull());
   }

   public void setNull_Testers() {
      testers = null;
   }

   public Collection getDesigners() {
      if (getNull_Designers()) return DEFAULT_Designers;
      return designers.collectionValue();
   }

   public void setDesigners(Collection value) {
      designers = new SnapshotValue(value);
   }

   public boolean getNull_Designers() {
      return (designers == null) || (designers.isNull());
   }

   public void setNull_Designers() {
      designers = null;
   }

   /**
    * The stored entity is cast to Employee. The matching setter only accepts Employee, so values
    * set through this class pass the cast.
    */
   public Employee getDeveloper() throws DataNotFoundException {
      if (getNull_Developer()) return DEFAULT_Developer;
      return (Employee) developer.entityValue();
   }

   public void setDeveloper(Employee value) {
      developer = new SnapshotValue(value);
   }

   public boolean getNull_Developer() {
      return (developer == null) || (developer.isNull());
   }

   public void setNull_Developer() {
      developer = null;
   }

   /**
    * Reads the tester the same way as the developer, with the cast to Employee applied to the
    * value from entityValue().
    */
   public Employee getTester() throws DataNotFoundException {
      if (getNull_Tester()) return DEFAULT_Tester;
      return (Employee) tester.entityValue();
   }

   public void setTester(Employee value) {
      tester = new SnapshotValue(value);
   }

   public boolean getNull_Tester() {
      return (tester == null) || (tester.isNull());
   }

   public void setNull_Tester() {
      tester = null;
   }

   /**
    * Returns the primitive 0.0 as the fallback, not a DEFAULT_ constant.
    */
   public double getEstimatedEffort() {
      if (getNull_EstimatedEffort()) return 0.0;
      return estimatedEffort.doubleValue();
   }

   public void setEstimatedEffort(double value) {
      estimatedEffort = new SnapshotValue(value);
   }

   public boolean getNull_EstimatedEffort() {
      return (estimatedEffort == null) || (estimatedEffort.isNull());
   }

   public void setNull_EstimatedEffort() {
      estimatedEffort = null;
   }

   /**
    * Falls back to 0.0 in the same way, so an estimate cleared with setNull_EstimatedCosts() reads
    * as zero.
    */
   public double getEstimatedCosts() {
      if (getNull_EstimatedCosts()) return 0.0;
      return estimatedCosts.doubleValue();
   }

   public void setEstimatedCosts(double value) {
      estimatedCosts = new SnapshotValue(value);
   }

   public boolean getNull_EstimatedCosts() {
      return (estimatedCosts == null) || (estimatedCosts.isNull());
   }

   public void setNull_EstimatedCosts() {
      estimatedCosts = null;
   }

   public String getBenefit() {
      if (getNull_Benefit()) return DEFAULT_Benefit;
      return benefit.stringValue();
   }

   public void setBenefit(String value) {
      benefit = new SnapshotValue(value);
   }

   public boolean getNull_Benefit() {
      return (benefit == null) || (benefit.isNull());
   }

   public void setNull_Benefit() {
      benefit = null;
   }

   public Collection getProjects() {
      if (getNull_Projects()) return DEFAULT_Projects;
      return projects.collectionValue();
   }

   public void setProjects(Collection value) {
      projects = new SnapshotValue(value);
   }

   public boolean getNull_Projects() {
      return (projects == null) || (projects.isNull());
   }

   public void setNull_Projects() {
      projects = null;
   }

   public Collection getJobs() {
      if (getNull_Jobs()) return DEFAULT_Jobs;
      return jobs.collectionValue();
   }

   public void setJobs(Collection value) {
      jobs = new SnapshotValue(value);
   }

   public boolean getNull_Jobs() {
      return (jobs == null) || (jobs.isNull());
   }

   public void setNull_Jobs() {
      jobs = null;
   }

   /**
    * Related tickets are held as a plain collection, like the other list properties, and come back
    * through collectionValue().
    */
   public Collection getRelatedTickets() {
      if (getNull_RelatedTickets()) return DEFAULT_RelatedTickets;
      return relatedTickets.collectionValue();
   }

   public void setRelatedTickets(Collection value) {
      relatedTickets = new SnapshotValue(value);
   }

   public boolean getNull_RelatedTickets() {
      return (relatedTickets == null) || (relatedTickets.isNull());
   }

   public void setNull_RelatedTickets() {
      relatedTickets = null;
   }

   /**
    * An unset flag reads as false, the same as isPublic.
    */
   public boolean getIsStandardFeature() {
      if (getNull_IsStandardFeature()) return false;
      return isStandardFeature.booleanValue();
   }

   public void setIsStandardFeature(boolean value) {
      isStandardFeature = new SnapshotValue(value);
   }

   public boolean getNull_IsStandardFeature() {
      return (isStandardFeature == null) || (isStandardFeature.isNull());
   }

   public void setNull_IsStandardFeature() {
      isStandardFeature = null;
   }

   /**
    * Casts the unwrapped entity to Customer. setCustomer accepts only Customer, which keeps the
    * cast consistent for values stored here.
    */
   public Customer getCustomer() throws DataNotFoundException {
      if (getNull_Customer()) return DEFAULT_Customer;
      return (Customer) customer.entityValue();
   }

   public void setCustomer(Customer value) {
      customer = new SnapshotValue(value);
   }

   public boolean getNull_Customer() {
      return (customer == null) || (customer.isNull());
   }

   public void setNull_Customer() {
      customer = null;
   }

   /**
    * The schedule start and end are stored independently. Each falls back to its own DEFAULT_
    * constant when unset.
    */
   public Date getScheduledFrom() {
      if (getNull_ScheduledFrom()) return DEFAULT_ScheduledFrom;
      return scheduledFrom.dateValue();
   }

   public void setScheduledFrom(Date value) {
      scheduledFrom = new SnapshotValue(value);
   }

   public boolean getNull_ScheduledFrom() {
      return (scheduledFrom == null) || (scheduledFrom.isNull());
   }

   public void setNull_ScheduledFrom() {
      scheduledFrom = null;
   }

   /**
    * Reads the schedule end the same way as the start, with no link between the two fields.
    */
   public Date getScheduledTo() {
      if (getNull_ScheduledTo()) return DEFAULT_ScheduledTo;
      return scheduledTo.dateValue();
   }

   public void setScheduledTo(Date value) {
      scheduledTo = new SnapshotValue(value);
   }

   public boolean getNull_ScheduledTo() {
      return (scheduledTo == null) || (scheduledTo.isNull());
   }

   public void setNull_ScheduledTo() {
      scheduledTo = null;
   }

   /**
    * Reports whether a property's field holds a wrapper, by its exact lower-camel name. The
    * comparison is case-sensitive, and an unknown name returns false. A null name throws
    * NullPointerException from field.equals. Example: after the copying constructor, if
    * getCustomer() threw, has("customer") is false. After setCustomer(null), it is true, because a
    * wrapper now exists.
    */
   public boolean has(String field) {
       if(field.equals("id")) { return (id != null); }
       if(field.equals("moduleHead")) { return (moduleHead != null); }
       if(field.equals("name")) { return (name != null); }
       if(field.equals("nameLong")) { return (nameLong != null); }
       if(field.equals("description")) { return (description != null); }
       if(field.equals("description2")) { return (description2 != null); }
       if(field.equals("description3")) { return (description3 != null); }
       if(field.equals("description4")) { return (description4 != null); }
       if(field.equals("customerDescription")) { return (customerDescription != null); }
       if(field.equals("isPublic")) { return (isPublic != null); }
       if(field.equals("isPublic2")) { return (isPublic2 != null); }
       if(field.equals("keyword")) { return (keyword != null); }
       if(field.equals("keywords")) { return (keywords != null); }
       if(field.equals("type")) { return (type != null); }
       if(field.equals("foundBy")) { return (foundBy != null); }
       if(field.equals("foundDate")) { return (foundDate != null); }
       if(field.equals("severity")) { return (severity != null); }
       if(field.equals("status")) { return (status != null); }
       if(field.equals("foundVersionDate")) { return (foundVersionDate != null); }
       if(field.equals("foundVersion")) { return (foundVersion != null); }
       if(field.equals("firstOccurrenceVersionDate")) { return (firstOccurrenceVersionDate != null); }
       if(field.equals("firstOccurrenceVersion")) { return (firstOccurrenceVersion != null); }
       if(field.equals("fixedVersionDate")) { return (fixedVersionDate != null); }
       if(field.equals("fixedVersion")) { return (fixedVersion != null); }
       if(field.equals("developers")) { return (developers != null); }
       if(field.equals("testers")) { return (testers != null); }
       if(field.equals("designers")) { return (designers != null); }
       if(field.equals("developer")) { return (developer != null); }
       if(field.equals("tester")) { return (tester != null); }
       if(field.equals("estimatedEffort")) { return (estimatedEffort != null); }
       if(field.equals("estimatedCosts")) { return (estimatedCosts != null); }
       if(field.equals("benefit")) { return (benefit != null); }
       if(field.equals("projects")) { return (projects != null); }
       if(field.equals("jobs")) { return (jobs != null); }
       if(field.equals("relatedTickets")) { return (relatedTickets != null); }
       if(field.equals("isStandardFeature")) { return (isStandardFeature != null); }
       if(field.equals("customer")) { return (customer != null); }
       if(field.equals("scheduledFrom")) { return (scheduledFrom != null); }
       if(field.equals("scheduledTo")) { return (scheduledTo != null); }
       // Any name that matches none of the listed properties reaches this line, including names
       // that differ only in case.
       return false;
   }

    /**
     * No entity type is kept for a snapshot; callers receive null.
     */
    @Override
    public EntityType getEntityType() {
        return null;
    }

    /**
     * No realm is attached; this returns null.
     */
    @Override
    public EntityRealm getRealm() {
        return null;
    }

    /**
     * No validation is done; this returns null rather than a DocumentValidity.
     */
    @Override
    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * Does nothing, so values changed through the setters are never written to any datastore.
     */
    @Override
    public void save()
        throws ApplicationException,
               com.cyteto.v20.datastore.DatastoreException {
    }

    /**
     * Ignores the update hints and does nothing, the same as save().
     */
    @Override
    public void save(UpdateHints updateHints)
        throws ApplicationException,
               com.cyteto.v20.datastore.DatastoreException {
    }

    /**
     * Does nothing; the snapshot and any live ticket it was copied from are left as they were.
     */
    @Override
    public void remove()
        throws ApplicationException,
               com.cyteto.v20.datastore.DatastoreException {
    }

    /**
     * Always reports that removal is not allowed.
     */
    @Override
    public boolean getRemoveAllowed() {
        return false;
    }

    /**
     * Always reports that updates are allowed, although save() writes nothing.
     */
    @Override
    public boolean getUpdateAllowed() {
        return true;
    }

    /**
     * Returns null for either value of includeType.
     */
    @Override
    public String getCaption(boolean includeType) {
        return null;
    }

    /**
     * Does nothing, so the copied values stay as captured and are not refreshed from the original.
     */
    @Override
    public void reload()
        throws com.cyteto.v20.datastore.DatastoreException {
    }

    /**
     * This is an overload taking Entity, not an override of Object.equals. It returns false for
     * every argument, including this snapshot itself.
     */
    public boolean equals(Entity entity) {
        return false;
    }

    /**
     * Always false; nothing in this class stores the snapshot.
     */
    public boolean isPersistent() {
        return false;
    }

    /**
     * Always reports read access as allowed.
     */
    @Override
    public boolean getReadAllowed() {
        return true;
    }

    /**
     * No view is built for a snapshot; this returns null.
     */
    @Override
    public View createView(Application application) {
        return null;
    }

    /**
     * No access rights are held; this returns null.
     */
    @Override
    public com.cyteto.v20.access.model.IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    /**
     * Ignores its argument, so a later getIndividualAccessRights() still returns null.
     */
    @Override
    public void setIndividualAccessRights(com.cyteto.v20.access.model.IndividualAccessRights individualAccessRights) {
    }

    /**
     * Always false, since no rights are stored that could change.
     */
    @Override
    public boolean rightsHaveChanged() {
        return false;
    }

}
