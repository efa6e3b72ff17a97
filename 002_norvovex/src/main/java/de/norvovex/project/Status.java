/*
 * Holds one progress snapshot: time, state, estimated, target and remaining time, a state change
 * and comments, plus optional per-job tables keyed by DocumentLink. Instances come either from a
 * state document, used only to reach its project, or from ready-made Values. The two construction
 * paths fill disjoint fields, so each instance answers only its own set of getters.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Hashtable;
import java.util.Vector;

public class Status {

  /**
   * These Value fields, together with time and remainingTime, stay null for an instance made from
   * a Document.
   */
  protected Value state;
  protected Value estimatedTime;
  protected Value targetTime;
  protected Vector comment;
  protected Value stateChange;
  protected Document stateDocument;
  private Value time;
  private Value remainingTime;

  // evm
  private Hashtable<DocumentLink,Double> timePerJob;
  /**
   * Like timePerJob, the per-job tables stay null until their setters run. The setters keep the
   * given table itself, so later changes to it show through the getters.
   */
  private Hashtable<DocumentLink,Double> estimatedTimePerJob;
  private Hashtable<DocumentLink,Double> targetTimePerJob;
  private Hashtable<DocumentLink,Double> remainingTimePerJob;
  private Hashtable<DocumentLink,Double> earnedValuePerJob;

  /**
   * Only stateDocument is set. getProject reads stateDocument, so it needs an instance made
   * through this constructor.
   */
  public Status( Document state ) {
    this.stateDocument = state;
  }



  /**
   * Target time, state change and remaining time start as empty double Values rather than null.
   */
  public Status(
      Value time,
      Value state,
      Vector comment,
      Value estimatedTime ) {
    this( time, state, comment, estimatedTime,
        new Value( Value.TYPE_DOUBLE ),
        new Value( Value.TYPE_DOUBLE ),
        new Value( Value.TYPE_DOUBLE ) );
  }



  public Status(
  Value time, Value state, Vector comment, Value estimatedTime,
  Value targetTime, Value stateChange, Value remainingTime ) {
    this.time = time;
    this.state = state;
    this.comment = comment;
    this.estimatedTime = estimatedTime;
    this.targetTime = targetTime;
    this.stateChange = stateChange;
    this.remainingTime = remainingTime;
  }

  public Value getState() {
    return state;
  }

  public Vector getComment() {
    return comment;
  }

  public Value getEstimatedTime() {
    return estimatedTime;
  }

  public Value getTargetTime() {
    return targetTime;
  }

  public Value getStateChange() {
    return stateChange;
  }

  /**
   * Follows the state's Project link. It returns null when the link is absent or null, and also
   * when loading fails, after passing the exception to application.handleException.
   */
  public Document getProject() {
    Value value = stateDocument.getValue( "Project" );
    if ( value != null && ! value.isNull() ) {
      DocumentLink documentLink = value.documentLinkValue();
      Document document = null;
      Application application = stateDocument.getApplication();
      try {
        document = application.getDocument( documentLink );

      } catch ( AccessException ex ) {
        application.handleException( ex );

      } catch ( DataNotFoundException ex ) {
        application.handleException( ex );
      }

      return document;
    }

    return null;
  }

  /**
   * Lists the fields one per line; targetTime and the per-job tables are left out.
   */
  @Override
  public String toString() {
    return
        "time="           + time +           "\n" +
        "estimatedTime="  + estimatedTime +  "\n" +
        "state="          + state +          "\n" +
        "stateChange="    + stateChange +    "\n" +
        "remainingTime="  + remainingTime +  "\n" +
        "comment="        + comment +        "\n";
  }

  public Value getTime() {
    return time;
  }

  public void setTime(Value time) {
    this.time = time;
  }

  public Value getRemainingTime() {
    return remainingTime;
  }

  public Hashtable<DocumentLink, Double> getTimePerJob() {
    return timePerJob;
  }

  public Hashtable<DocumentLink, Double> getEstimatedTimePerJob() {
    return estimatedTimePerJob;
  }

  public Hashtable<DocumentLink, Double> getTargetTimePerJob() {
    return targetTimePerJob;
  }

  public Hashtable<DocumentLink, Double> getRemainingTimePerJob() {
    return remainingTimePerJob;
  }

  public Hashtable<DocumentLink, Double> getEarnedValuePerJob() {
    return earnedValuePerJob;
  }

  public void setTimePerJob( Hashtable<DocumentLink, Double> timePerJob ) {
    this.timePerJob = timePerJob;
  }

  public void setEstimatedTimePerJob( Hashtable<DocumentLink, Double> estimatedTimePerJob ) {
    this.estimatedTimePerJob = estimatedTimePerJob;
  }

  public void setTargetTimePerJob( Hashtable<DocumentLink, Double> targetTimePerJob ) {
    this.targetTimePerJob = targetTimePerJob;
  }

  public void setRemainingTimePerJob( Hashtable<DocumentLink, Double> remainingTimePerJob ) {
    this.remainingTimePerJob = remainingTimePerJob;
  }

  public void setEarnedValuePerJob( Hashtable<DocumentLink, Double> earnedValuePerJob ) {
    this.earnedValuePerJob = earnedValuePerJob;
  }
}
