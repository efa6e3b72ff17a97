/*
 * Identifies one revision of a file in a folder and converts between that triple and a single
 * string id of the form folder-version-encodedName. toString writes the id and parse reads it
 * back, so the two must change together. getHistoryId drops the version to name the whole file
 * history.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsmcommons.Strings;

public class FileRevisionId {
    
    
    private String folderId;
    private String fileName;
    private int version;
    
    
    public FileRevisionId( String folderId, String fileName, int revisionNr ) {
        this.folderId = folderId;
        this.fileName = fileName;
        this.version = revisionNr;
    }


    public String getFolderId() {
        return folderId;
    }


    public void setFolderId( String folderId ) {
        this.folderId = folderId;
    }


    public String getFileName() {
        return fileName;
    }


    public void setFileName( String fileName ) {
        this.fileName = fileName;
    }


    public int getVersion() {
        return version;
    }


    public void setVersion( int version ) {
        this.version = version;
    }
    
    
    @Override
    public String toString() {
        // Any negative version is written as CURRENT instead of a number.
        return folderId
                + "-"
                + (version < 0 ? "CURRENT" : "" + version)
                + "-"
                + FlyerApiUtils.encodeFileName( fileName );
    }
    
    
    /**
     * Splits on the first two dashes. For 12-3-x the folder is 12, the version is 3, and x is
     * decoded as the file name. For 12-CURRENT-x the version becomes -1, so any negative version
     * written by toString reads back as -1. A middle part that is neither CURRENT nor an integer
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static FileRevisionId parse( String fullId ) {
        String folderId = Strings.beforeFirst( fullId, "-" );
        String rest = Strings.afterFirst( fullId, "-" );
        String fileName = FlyerApiUtils.decodeFileName(
            Strings.afterFirst( rest, "-" ) );
        rest = Strings.beforeFirst( rest, "-" );
        int revNo = -1;
        if ( !rest.equals( "CURRENT" ) ) {
            revNo = Integer.parseInt( rest );
        }
        return new FileRevisionId( folderId, fileName, revNo );
    }


    public FileHistoryId getHistoryId() {
        return new FileHistoryId( folderId, fileName );
    }
    
    
}
