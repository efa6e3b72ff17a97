/*
 * Plain data holder for a request to change a project's state, with the target state, a comment, a
 * due date, a hierarchy string and two string lists of sub projects and source projects; the class
 * itself applies nothing.
 */
package de.norvovex.api.project;

import com.cyteto.v20.util.time.PureDate;
import java.util.List;

/**
 * A change of the state of a project (and of its sub projects or the given source
 * projects), with comment and due date.
 */
public class ProjectStateChange {

   private String project;
   private String state;
   private String comment;
   private PureDate dueDate;
   private String hierarchy;
   /**
    * Both list setters store the caller's list itself and both getters return that same object, so
    * later changes to the list by either side show through.
    */
   private List<String> subProjects;
   private List<String> sourceProjects;


   /**
    * Leaves every field null, including both lists, until the setters run.
    */
   public ProjectStateChange() {
   }


   public String getProject() {
      return project;
   }


   public void setProject( String project ) {
      this.project = project;
   }


   public String getState() {
      return state;
   }


   public void setState( String state ) {
      this.state = state;
   }


   public String getComment() {
      return comment;
   }


   public void setComment( String comment ) {
      this.comment = comment;
   }


   public PureDate getDueDate() {
      return dueDate;
   }


   public void setDueDate( PureDate dueDate ) {
      this.dueDate = dueDate;
   }


   public String getHierarchy() {
      return hierarchy;
   }


   public void setHierarchy( String hierarchy ) {
      this.hierarchy = hierarchy;
   }


   public List<String> getSubProjects() {
      return subProjects;
   }


   public void setSubProjects( List<String> subProjects ) {
      this.subProjects = subProjects;
   }


   public List<String> getSourceProjects() {
      return sourceProjects;
   }


   public void setSourceProjects( List<String> sourceProjects ) {
      this.sourceProjects = sourceProjects;
   }

}
