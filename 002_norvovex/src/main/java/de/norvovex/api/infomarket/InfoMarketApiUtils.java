/*
 * Converts stored InfoMarket objects into REST API beans, and writes request bodies back onto
 * stored nodes. createInfoNode resolves the node's owner id to an employee document in the given
 * client and, on request, renders the node content to HTML by parsing it into an IDML token stream
 * and formatting that stream. createSoftLink orients a stored link around a focus keyword: when
 * the target is the focus, the source is reported as the other end. updateInfoNode returns null
 * when it succeeds and an error reply only when a named owner cannot be found, so callers must
 * check the result for null.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.bsmcommons.io.PrintStringWriter;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.idml.IDMLTokenStream;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.base.MemoryModel;
import com.cyteto.v20.infomarket.language.Gui5Formatter;
import com.cyteto.v20.infomarket.language.Parser;

import de.norvovex.projectile.ProjectileDirectoryService;

import java.util.Date;

public class InfoMarketApiUtils {
    
    public static InfoNode createInfoNode( com.cyteto.v20.infomarket.InfoNode infoNode, Application app, DirectoryService ds, AccessManager am, String clientId, boolean includeHtml ) {
        
        String id = infoNode.getUid();
        String keyWord = infoNode.getKeyWord().getKeyWord();
        Document employee = ProjectileDirectoryService.getEmployeeForUserId(app, clientId, infoNode.getOwnerId() );
        // The owner fields stay empty strings when no employee matches the node's owner id, so the
        // bean never carries null for them.
        String owner = "";
        String ownerName = "";
        if (employee!=null) {
            owner = employee.stringValue( "Employee" );
            ownerName = employee.getDisplayName( false );
        }
        Date createdTime = infoNode.getCreatedTime();
        Date updatedTime = infoNode.getLastModifiedTime();
        String category = infoNode.getCategory();
        String content = infoNode.getContent();
        int stars = infoNode.getStars();
        String html = null;
        // html stays null unless includeHtml is set; the formatter writes into an in-memory writer
        // whose text becomes the html field.
        if ( includeHtml) {
            PrintStringWriter js = new PrintStringWriter();
            Gui5Formatter formatter = new Gui5Formatter( app );
            Parser parser = new Parser();
            IDMLTokenStream ts = parser.parse( content );
            formatter.format( ts, js );
            html = js.toString();
        }
        
        return new InfoNode( id, keyWord, owner, ownerName, createdTime, updatedTime, category, content, stars, html );
        
    }
    
    
    public static SoftLink createSoftLink( KeyWord refocusKeyWord, com.cyteto.v20.infomarket.SoftLink link, MemoryModel memoryModel, long now ) {
        
        String refocusId = refocusKeyWord.getId();
        String otherId = link.getTarget().getId();
        String otherKeyWord = link.getTarget().getKeyWord();
        // The id joins the source and target ids with a colon, whichever end is in focus. For
        // example, a link k1→k2 gives "k1:k2".
        String id = link.getSource().getId()+":"+link.getTarget().getId();
        // With focus k2 on a link k1→k2, otherId becomes k1. If neither end is the focus, the
        // target stays the other end.
        if (otherId.equals( refocusId )) {
            otherId = link.getSource().getId();
            otherKeyWord = link.getSource().getKeyWord();
        }
        // The memory model computes the strength at the given time, and the result is widened to
        // double.
        Double strength = (double)memoryModel.getRealStrength( link, now );
        return new SoftLink( id, refocusId, otherId, otherKeyWord, strength );
        
    }
    
    
    public static EntityReply<InfoNode> updateInfoNode( com.cyteto.v20.infomarket.InfoNode infoNode, InfoNode body, Application app, DirectoryService ds, boolean isNewInfoNode ) {
        
        infoNode.setCategory( body.getCategory() );
        infoNode.setContent( body.getContent() );
        // Created time is set only for new nodes. Last-modified time is stamped on every call.
        // Both values come from app.now().
        if ( isNewInfoNode ) {
            infoNode.setCreatedTime( app.now().getTime() );
        }
        infoNode.setLastModifiedTime( app.now().getTime() );
        
        // An empty owner makes the current application user the owner. Otherwise the value is
        // looked up as an Employee link in the current client's directory.
        if (J.isEmpty( body.getOwner() )) {
            infoNode.setOwnerId( app.getUserId() );
        } else {
            DocumentLink     link   = new DocumentLink( "Default", "Employee", new Value( body.getOwner() ) );
            String           clientId = app.getClientId();
            User             owner = ds.getUser( clientId, link );
            if (owner==null) {
                // Category, content and timestamps are already written at this point, so a failed
                // owner lookup leaves those changes on infoNode.
                return new EntityReply<InfoNode>( StatusCode.VALIDITY_ERROR, "Employee (Owner) " + body.getOwner() + " not found" );
            }
            infoNode.setOwnerId( owner.getId() );
        }
        return null;
        
    }

}
