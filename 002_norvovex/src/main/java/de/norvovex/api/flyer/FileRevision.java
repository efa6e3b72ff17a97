/*
 * Declares one revision of a file of a folder as getter and setter pairs. It holds its id, its
 * file history and folder, an Integer version, a comment, a time, the employee and employee name,
 * and a Long file size.
 */
package de.norvovex.api.flyer;

import java.util.Date;

/**
 * One revision of a file of a Flyer folder.
 */
public interface FileRevision {

   String getId();

   void setId( String id );

   String getFileHistory();

   void setFileHistory( String fileHistory );

   String getFolder();

   void setFolder( String folder );

   Integer getVersion();

   void setVersion( Integer version );

   String getComment();

   void setComment( String comment );

   Date getTime();

   void setTime( Date time );

   String getEmployee();

   void setEmployee( String employee );

   String getEmployeeName();

   void setEmployeeName( String employeeName );

   Long getFileSize();

   void setFileSize( Long fileSize );

}
