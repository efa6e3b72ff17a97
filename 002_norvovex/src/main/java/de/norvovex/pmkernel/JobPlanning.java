/*
 * Represents one planned amount of time for a job on one day, stored in a document with the fields
 * "Job", "Date", "Time" and "Id". Each getter reads its document field on first use and keeps the
 * value in a field. Each setter updates both the field and the document, so the two stay in step.
 * Ordering, equality and hashing use only the date, which is how the sorted planning sets in
 * JobPlannings keep at most one planning per day.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * A JobPlanning holds the planned time of a {@link Job} on a specific date.
 *
 */
public class JobPlanning implements Entity, DocumentBasedEntity,
    Comparable<JobPlanning> {


  private static final long serialVersionUID = 1L;

  private EntityAddress entityAddress;

  private Job job;
  private DateTime date;
  private Double time;

  private String id;

  private Document document;

  /**
   * Not serialized, so after deserialization getApplication fetches it again from the document.
   */
  private transient Application application;

  /**
   * Shared by every instance and used only by toString; it gives two decimals, so a time of 7.5
   * prints as "7.50".
   */
  private static DecimalFormat numberFormat = new DecimalFormat( "0.00" );

  public JobPlanning(Document document) {

    this.document = document;

  }


  public JobPlanning(Document document, Job job) {

    this(document);
    setJob(job);

  }


  public Job getJob() {

    // Without an explicit job, the job is loaded from this planning's Job link.
    if (job == null) {
      job = (Job) DocumentEntityFactory.load(document, "Job");
    }
    return job;
  }



  public void setJob(Job job) {

    this.job = job;
    // The job must not be null, because its document supplies the link that is stored under "Job".
    document.set("Job", job.getDocument().createDocumentLink());
  }



  public void setJob(Document job) {

    // Wraps the raw job document in a new Job and links this planning to it.
    this.job = new Job(job);
    document.set("Job", job.createDocumentLink());
  }


  public DateTime getDate() {

    if (date == null) {
      date = document.dateValue("Date");
    }
    return date;
  }


  public void setDate(DateTime date) {

    // The time of day is reset to Time.MIN_TIME before the date is stored, so only the day counts
    // when plannings are compared.
    this.date = new DateTime(date);
    this.date.setTime(Time.MIN_TIME);
    document.set("Date", this.date);
  }


  public double getTime() {

    if (time == null) {
      // Unboxed on return; the document value is read only while the cached field is still null.
      time = document.doubleValue("Time");
    }
    return time;
  }


  public void setTime(double time) {

    this.time = time;
    document.set("Time", this.time.doubleValue());
  }


  @Override
  public Document getDocument() {

    return document;
  }


  @Override
  public EntityType getEntityType() {

    return EntityType.JOB_PLANNING;
  }


  @Override
  public String getId() {

    if (id == null)
      id = document.stringValue("Id");

    return id;
  }


  @Override
  public void setId(String id) {

    // the id is always taken from the document
  }


  @Override
  public String getCaption(boolean includeType) {

    return document.getDisplayName(includeType);
  }


  @Override
  public Entity find(String id) {

    // Access control is switched off on the link, so the lookup is not limited by the current
    // user's rights; a denied or missing document gives null rather than an exception.
    DocumentLink link = new DocumentLink("Default", "JobPlanning",
        new Value(id));
    link.setAccessControl(false);
    try {
      Document document = getApplication().getDocument(link);
      return new JobPlanning(document);
    } catch (AccessException e) {
      // ok then
    } catch (DataNotFoundException e) {
      // ok then
    }
    return null;
  }


  @Override
  public void save() throws ApplicationException, DatastoreException {

    document.save(true, false);
  }


  @Override
  public void reload() throws DatastoreException {

    document.reload();
    // The job is only reloaded if it was set or read through getJob, because the field is filled
    // lazily.
    if (job != null)
      job.reload();
  }


  @Override
  public void remove() throws ApplicationException, DatastoreException {

    try {
      document.delete(true, true, "Shredder");
    } catch (AccessException e) {
      // The access error is logged and then rethrown as the ApplicationException that the method
      // declares.
      BsmLogger.log(e);
      throw new ApplicationException(e);
    }

  }


  @Override
  public LocalizedString getStateValue() {

    return document.getStateValue();
  }


  @Override
  public Color getStateColor() {

    return document.getStateColor();
  }


  @Override
  public EntityAddress getEntityAddress() {

    // Created once on first request and then reused.
    if (entityAddress == null)
      entityAddress = new EntityAddress(this);

    return entityAddress;
  }


  @Override
  public DocumentValidity checkValid() {

    document.validate();
    return document.getValidity();
  }


  @Override
  public boolean recalculateFigures(FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated) {
    return document.recalculateFigures(age, onlyVisible, recalculateOutdated);
  }


  @Override
  public int compareTo(JobPlanning o) {

    // Uses getDate, so the date is loaded from the document if needed.
    return getDate().compareTo(o.getDate());
  }


  @Override
  public String toString() {

    // Prints only values that are already cached and never reads the document, so a planning whose
    // date and time were never read shows "-:-".
    return (date == null ? "-" : date.getDateString()) + ":" +
        (time == null ? "-" : numberFormat.format(time));
  }


  private Application getApplication() {

    if (application == null)
      application = document.getApplication();

    return application;
  }


  @Override
  public DocumentLink createLink() {

    return document.createDocumentLink();
  }


  /**
   * The offset is in days and may be negative; for example, -2 moves the planning two days
   * earlier, and setDate writes the result back to the document.
   */
  public void move( int offset ) {

    DateTime date = getDate();
    date.add( Calendar.DAY_OF_YEAR, offset );
    setDate( date );

  }


  /**
   * Consistent with equals and compareTo: only the date counts, and job and time are ignored; a
   * planning without a date hashes to 0.
   */
  @Override
  public int hashCode() {

    DateTime d = getDate();
    return d == null ? 0 : d.hashCode();
  }


  @Override
  public boolean equals(Object obj) {

    if (obj instanceof JobPlanning) {
      return J.equal(getDate(), ((JobPlanning)obj).getDate());
    }
    return false;
  }
}
