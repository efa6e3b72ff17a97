/*
 * Turns a parsed link into one of the seven typed link classes in this package. The datastore is
 * checked first, then the document type is compared with each class's DOCUMENT_TYPE constant. The
 * ParseResult then picks the constructor: a standard link is built from its primary key, and any
 * other link is built from the first entry of its key list. Any parse result that matches none of
 * these cases yields null, so callers must handle a null return.
 */
package de.norvovex.projectile.links;

import com.cyteto.v20.J;
import com.cyteto.v20.document.link.LinkData;
import com.cyteto.v20.document.link.LinkDataFactory;
import com.cyteto.v20.document.link.ParseResult;

public class ProjectileLinkDataFactory implements LinkDataFactory {
    

    public LinkData create( ParseResult parseResult ) {
        // Only links from the datastore named "Default" are handled. For example, a parse result
        // with datastore "Default" and document type "Job" reaches the JobLink branch, while one
        // naming any other datastore skips every branch and returns null.
        if ( J.equal( "Default", parseResult.datastore ) ) {
            if ( J.equal( EmployeeLink.DOCUMENT_TYPE, parseResult.documentType ) ) {
                if ( parseResult.isStandardLink() ) {
                    return new EmployeeLink( parseResult.getPrimaryKey() );
                }
                else {
                    // For a non-standard link the first key is cast to String; if the key list is
                    // empty, the link is created with a null key instead of throwing. The same
                    // pattern is repeated in each branch below.
                    return new EmployeeLink( parseResult.keys.size() > 0 ? ( String ) parseResult.keys.get( 0 ) : null );
                }
            }
            else if ( J.equal( UnitLink.DOCUMENT_TYPE, parseResult.documentType ) ) {
                if ( parseResult.isStandardLink() ) {
                    return new UnitLink( parseResult.getPrimaryKey() );
                }
                else {
                    return new UnitLink( parseResult.keys.size() > 0 ? ( String ) parseResult.keys.get( 0 ) : null );
                }
            }
            else if ( J.equal( JobLink.DOCUMENT_TYPE, parseResult.documentType ) ) {
                if ( parseResult.isStandardLink() ) {
                    return new JobLink( parseResult.getPrimaryKey() );
                }
                else {
                    return new JobLink( parseResult.keys.size() > 0 ? ( String ) parseResult.keys.get( 0 ) : null );
                }
            }
            else if ( J.equal( ProjectLink.DOCUMENT_TYPE, parseResult.documentType ) ) {
                if ( parseResult.isStandardLink() ) {
                    return new ProjectLink( parseResult.getPrimaryKey() );
                }
                else {
                    return new ProjectLink( parseResult.keys.size() > 0 ? ( String ) parseResult.keys.get( 0 ) : null );
                }
            }
            else if ( J.equal( OccupationLink.DOCUMENT_TYPE, parseResult.documentType ) ) {
                if ( parseResult.isStandardLink() ) {
                    return new OccupationLink( parseResult.getPrimaryKey() );
                }
                else {
                    return new OccupationLink( parseResult.keys.size() > 0 ? ( String ) parseResult.keys.get( 0 ) : null );
                }
            }
            else if ( J.equal( DelegationLink.DOCUMENT_TYPE, parseResult.documentType ) ) {
                if ( parseResult.isStandardLink() ) {
                    return new DelegationLink( parseResult.getPrimaryKey() );
                }
                else {
                    return new DelegationLink( parseResult.keys.size() > 0 ? ( String ) parseResult.keys.get( 0 ) : null );
                }
            }
            else if ( J.equal( CustomerLink.DOCUMENT_TYPE, parseResult.documentType ) ) {
                if ( parseResult.isStandardLink() ) {
                    return new CustomerLink( parseResult.getPrimaryKey() );
                }
                else {
                    return new CustomerLink( parseResult.keys.size() > 0 ? ( String ) parseResult.keys.get( 0 ) : null );
                }
            }
        }

        // Reached when the datastore differs from "Default" or the document type matches none of
        // the seven type constants.
        return null;
    }

}
