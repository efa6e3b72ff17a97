/*
 * Implements FileRevision as a mutable bean; its getters and setters read and replace the fields
 * directly. It can be built empty and filled through setters. It can also be built in one step
 * from ids and descriptive values plus a com.cyteto.v20.flyer2 FileRevision, which supplies only
 * the version.
 */
package de.norvovex.api.flyer;

import java.util.Date;

/**
 * A revision of a Flyer file as the REST API sends and receives it.
 */
public class FileRevisionBean implements FileRevision {

   private String id;
   private String fileHistory;
   private String folder;
   private Integer version;
   private String comment;
   private Date time;
   private String employee;
   private String employeeName;
   private Long fileSize;


   /**
    * Leaves every field null, for filling through the setters.
    */
   public FileRevisionBean() {
   }


   /**
    * Copies each argument straight into the field of the same name, except revision. revision must
    * not be null, because its getVersion is called.
    */
   public FileRevisionBean( String id, String fileHistory, String folder,
            com.cyteto.v20.flyer2.FileRevision revision, String comment, Date time, String employee,
            String employeeName, Long fileSize ) {
      this.id = id;
      this.fileHistory = fileHistory;
      this.folder = folder;
      // Only the version is read from revision; nothing else in that object is kept.
      this.version = revision.getVersion();
      this.comment = comment;
      this.time = time;
      this.employee = employee;
      this.employeeName = employeeName;
      this.fileSize = fileSize;
   }


   public String getId() {
      return id;
   }


   public void setId( String id ) {
      this.id = id;
   }


   public String getFileHistory() {
      return fileHistory;
   }


   public void setFileHistory( String fileHistory ) {
      this.fileHistory = fileHistory;
   }


   public String getFolder() {
      return folder;
   }


   public void setFolder( String folder ) {
      this.folder = folder;
   }


   public Integer getVersion() {
      return version;
   }


   public void setVersion( Integer version ) {
      this.version = version;
   }


   public String getComment() {
      return comment;
   }


   public void setComment( String comment ) {
      this.comment = comment;
   }


   public Date getTime() {
      return time;
   }


   public void setTime( Date time ) {
      this.time = time;
   }


   public String getEmployee() {
      return employee;
   }


   public void setEmployee( String employee ) {
      this.employee = employee;
   }


   public String getEmployeeName() {
      return employeeName;
   }


   public void setEmployeeName( String employeeName ) {
      this.employeeName = employeeName;
   }


   public Long getFileSize() {
      return fileSize;
   }


   public void setFileSize( Long fileSize ) {
      this.fileSize = fileSize;
   }

}
