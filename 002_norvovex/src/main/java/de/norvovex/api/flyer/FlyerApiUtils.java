/*
 * Converts flyer objects from the application layer into the API beans returned by the REST
 * resources, and turns failed FlyerReply results into EntityReply errors. Folders and file
 * histories refer to their children by string ids built through createFileHistoryId and
 * createFileRevisionId, not by nested objects. Lock owners and revision authors are resolved from
 * numeric user ids to employee records through ProjectileDirectoryService. encodeFileName and
 * decodeFileName supply the file-name part of those ids.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.base.FlyerReply;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.projectile.ProjectileDirectoryService;

import java.util.ArrayList;
import java.util.List;

public class FlyerApiUtils {

    
    /**
     * Any exception while reading the folder's file system is swallowed. The ids gathered before
     * it are kept, and the folder is still returned.
     */
    public static Folder createFolder( Application app, com.cyteto.v20.flyer.Folder entity ) {
        String folderId = entity.getId();
        Folder folder = new Folder();
        folder.setId( folderId );
        folder.setName( entity.getInternalName() );
        folder.setDescription( entity.getDescription() );
        com.cyteto.v20.flyer.Folder parent = entity.getParent();
        if ( parent != null )
            folder.setParent( parent.getId() );
        List<String> fileHistories = new ArrayList<>();
        try {
            FileSystem fs = entity.getFileSystem( false );
            for ( com.cyteto.v20.flyer2.FileHistory fh : fs ) {
                fileHistories.add( createFileHistoryId( folderId, fh ).toString() );
            }
        } catch ( Exception e ) {
            // TODO: build error object
        }
        folder.setFileHistories( fileHistories );
        return folder;
    }


    /**
     * The history id built here is reused as the base of every revision id, so the history and its
     * revisions share folder and file name.
     */
    public static FileHistory createFileHistory( Application app, String folderId,
            com.cyteto.v20.flyer2.FileHistory fh ) {
        FileHistory fileHistory = new FileHistory();
        FileHistoryId id = createFileHistoryId( folderId, fh );
        fileHistory.setId( id.toString() );
        fileHistory.setFolder( folderId );
        fileHistory.setFile( id.getFileName() );
        Lock lock = fh.getLock();
        // Lock details are copied only when a lock exists. Otherwise the locked flag, comment,
        // time and owner keep their bean defaults.
        if ( lock != null ) {
            fileHistory.setLocked( true );
            fileHistory.setLockComment( lock.getComment() );
            fileHistory.setLockTime( lock.getTime() );
            // A failure while converting the user or looking up the employee is logged. The lock
            // flag, comment and time stay set, but no owner is recorded.
            try {
                if ( J.notEmpty( lock.getUser() ) ) {
                    Integer userId = Value.toInt( lock.getUser() );
                    Document employee = ProjectileDirectoryService.getEmployeeForUserId( app,
                        app.getClientId(), userId );
                    if ( employee != null ) {
                        fileHistory.setLockedBy( employee.stringValue( "Employee" ) );
                        fileHistory.setLockedByName( employee.getDisplayName( false ) );
                    }
                }
            } catch ( Exception e ) {
                app.log( e );
            }
        }
        List<String> revisions = new ArrayList<>();
        for ( com.cyteto.v20.flyer2.FileRevision fr : fh ) {
            revisions.add( createFileRevisionId( id, fr ).toString() );
        }
        fileHistory.setRevisions( revisions );
        return fileHistory;
    }


    public static FileRevisionId createFileRevisionId( FileHistoryId fileHistoryId,
            com.cyteto.v20.flyer2.FileRevision fr ) {
        return new FileRevisionId( fileHistoryId.getFolderId(), fileHistoryId.getFileName(),
            fr.getVersion() );
    }


    public static FileHistoryId createFileHistoryId( String folderId,
            com.cyteto.v20.flyer2.FileHistory fh ) {
        // The file-name part is the history's path relative to its file system, as a string.
        return new FileHistoryId( folderId, fh.getRelativeFile().toString() );
    }
    
    
    /**
     * Maps a failed reply to one of three outcomes. A not-found reply names the entity and id, an
     * access-denied reply gets a localized text, and anything else becomes a system error carrying
     * the flyer's own message. It does not test isOk, so callers check that first, as
     * FolderUploadResource does.
     */
    public static <T> Reply<T> createErrorReply( Application app, FlyerReply r, String entityName, String id ) {
        if ( r.isNotFound() ) {
            return new EntityReply( Reply.notFound( entityName + ": " + id ) );
        } else if ( r.isAccessDenied() ) {
            String s = Phrase.noAccessTo( Loc.name( entityName ).append( id ) ).toString( app );
            return new EntityReply( StatusCode.ACCESS_DENIED, s );
        } else {
            return new EntityReply( StatusCode.SYSTEM_ERROR, r.getErrorMessage() );
        }
    }


    public static FileRevision createFileRevision( Application app,
            FileHistoryId fileHistoryId,
            com.cyteto.v20.flyer2.FileRevision fr ) {
        FileRevisionId id = createFileRevisionId( fileHistoryId, fr );
        // Like the lock owner lookup, an empty or non-numeric user leaves the owner unset.
        Document employee = null;
        // Only NumberFormatException is caught here, so a failure inside the employee lookup
        // reaches the caller, unlike in createFileHistory.
        try {
            if ( J.notEmpty( fr.getUser() ) ) {
                Integer userId = Integer.parseInt( fr.getUser() );
                employee = ProjectileDirectoryService.getEmployeeForUserId( app,
                    app.getClientId(), userId );
            }
        } catch ( NumberFormatException e ) {
            app.log( e );
        }
        // The owner id and name come from the employee's Employee field and display name, or stay
        // null when no employee was found.
        return new FileRevisionBean (
            id.toString(),
            fileHistoryId.toString(),
            fileHistoryId.getFolderId(),
            fr,
            fr.getComment(),
            fr.getTime(),
            employee != null ? employee.stringValue( "Employee" ) : null,
            employee != null ? employee.getDisplayName( false ) : null,
            fr.getFileSize()
            );
    }
    
    
    /**
     * Characters handed to encodeQP along with the file name. FileRevisionId strings depend on
     * this encoding, so changing it changes ids already issued.
     */
    private final static String LETTES_AND_DIGITS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";


    /**
     * encodeFileName and decodeFileName both pass '_' to the codec and must stay paired, so that a
     * parsed id yields the original name.
     */
    public static String encodeFileName( String fileName ) {
        return StringUtils.encodeQP( fileName, (String) null,
            LETTES_AND_DIGITS, '_' );
    }
    
    
    public static String decodeFileName( String id ) {
        return StringUtils.decodeQP( id, '_' );
    }

    
}
