/*
 * Accepts a multipart POST that adds one or more files to a folder and answers with the new
 * revisions. doPost logs in, reads the output format and folder id from the request attributes,
 * loads the folder, then parses the parts. A Comment part supplies the commit text, and every
 * other part is added as a file committed by the application's user. Each added file becomes a
 * FileRevision through FlyerApiUtils and is collected in one EntityReply. The finally block always
 * releases the login, including on early returns.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.bsmcommons.io.Bytes;
import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.flyer2.base.FlyerReply;
import com.cyteto.v20.flyer2.base.FlyerUtils;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.backend.Login;
import de.norvovex.api.rest.ProjectileResource;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * Upload of multiple files into a folder. Only a POST request is supported,
 * which does not require a specification of a file. The response of such a
 * request contains the revisions which have been added in the context of the
 * request.
 */
public class FolderUploadResource extends ProjectileResource {



    @Override
    @Post
    public Representation doPost( Representation entity ) {

        // Collects one revision per uploaded file; its status code is set to OK only after every
        // part has been added.
        EntityReply<FileRevision> reply = new EntityReply( FileRevision.class );
        Login login = login();

        String format = J.safe( decode(
            (String)getRequest().getAttributes().get( "format" ) ) );

        try {

            // Only LOGIN_FAILED sets a 401 status. Other login errors are returned in the
            // requested format without changing the HTTP status.
            if ( login.isError() ) {
                if ( login.getStatusCode() == StatusCode.LOGIN_FAILED ) {
                    doError( Status.CLIENT_ERROR_UNAUTHORIZED, login.getMessage() );
                }
                return createRepresentation( format, login );
            }

            ProjectileBackend ap = login.getBackend();

            // A missing body is answered with 400. An empty folder id, or a body that is not
            // multipart/form-data, falls through and returns the still empty reply without an OK
            // status.
            if ( entity != null ) {
                String folderId = J.safe( decode(
                    (String) getRequest().getAttributes().get( "id" ) ) );
                if ( J.notEmpty( folderId ) && MediaType.MULTIPART_FORM_DATA.equals(
                        entity.getMediaType(), true ) ) {
                    try {
                        Application app = ap.getProjectile().getApplication();
                        FlyerReply flyerReply = FlyerUtils.getFolder( app,
                            folderId, (byte) 3 );
                        // A missing folder or denied access stops the request before the body is
                        // parsed.
                        if ( !flyerReply.isOk() ) {
                            return createRepresentation( format,
                                FlyerApiUtils.createErrorReply( app, flyerReply,
                                        "Folder", folderId ) );
                        }
                        com.cyteto.v20.flyer.Folder folder = flyerReply.getFolder();
                        DiskFileItemFactory factory = new DiskFileItemFactory();
                        // DiskFileItemFactory keeps parts up to the maximum request size in memory
                        // and writes only larger ones to disk.
                        factory.setSizeThreshold( (int) SystemConfig.getInstance().
                                getMaxRequestSize() );
                        RestletFileUpload upload = new RestletFileUpload( factory );
                        // Field and file names in the part headers are decoded as UTF-8.
                        upload.setHeaderEncoding( "UTF-8" );
                        List<FileItem> fileItems = upload.parseRequest(
                                getRequest() );
                        String fileName = null;
                        User committer = app.getUser();
                        String comment = "";
                        // The comment is read in a separate first pass, so it applies to every
                        // file whatever the order of the parts. If several Comment parts arrive,
                        // the last one wins.
                        for ( FileItem fileItem : fileItems ) {
                            if ( fileItem.getFieldName().equals( "Comment" ) ) {
                                ByteArrayOutputStream s = new ByteArrayOutputStream();
                                Bytes.pipe( fileItem.getInputStream(), s );
                                comment = s.toString( "UTF-8" );
                            }
                        }
                        for ( FileItem fileItem : fileItems ) {
                            if ( fileItem.getFieldName().equals( "Comment" ) ) {
                                continue;
                            }
                            // Each non-Comment part is stored under its client-supplied file name.
                            fileName = fileItem.getName();
                            FlyerReply addReply = folder.addFile(
                                fileName,
                                fileItem.getInputStream(),
                                committer,
                                comment );
                            // The first failing file ends the request with an error reply. Files
                            // added earlier in the loop are not removed here.
                            if ( !addReply.isOk() ) {
                                return createRepresentation( format,
                                    FlyerApiUtils.createErrorReply( app, addReply,
                                            "Folder", folderId ) );
                            }
                            FileHistoryId fileHistoryId = FlyerApiUtils.createFileHistoryId(folderId,
                                addReply.getFileHistory());
                            FileRevision fileRevision = FlyerApiUtils.createFileRevision (
                                    app,fileHistoryId, addReply.getFileRevision() );
                            reply.add( fileRevision );
                        }
                        setStatus( Status.SUCCESS_OK );
                        reply.setStatusCode( StatusCode.OK );
                    } catch ( Exception ex ) {
                        BsmLogger.log( ex );
                        setStatus( Status.SERVER_ERROR_INTERNAL, ex );
                    }
                }
            }
            else {
                setStatus( Status.CLIENT_ERROR_BAD_REQUEST );
            }
            return representation( format, reply );
        } catch ( Exception ex ) {
            BsmLogger.log( ex );
            return json( new Reply( ex, getTranslator( login ) )
            );
        }
        finally {
            logoff( login );
        }
    }

    @Override
    protected Representation doGet(ProjectileBackend ap, Representation entity ) {
        // The backend-based handlers all answer 403 with no representation; uploads go only
        // through doPost(Representation) above.
        doError( Status.CLIENT_ERROR_FORBIDDEN );
        return null;
    }

    @Override
    protected Representation doPost( ProjectileBackend ap, Representation entity ) {
        doError( Status.CLIENT_ERROR_FORBIDDEN );
        return null;
    }

    @Override
    protected Representation doPut( ProjectileBackend ap, Representation entity) {
        doError( Status.CLIENT_ERROR_FORBIDDEN );
        return null;
    }

    @Override
    protected Representation doDelete( ProjectileBackend ap, Representation entity ) {
        doError( Status.CLIENT_ERROR_FORBIDDEN );
        return null;
    }
}
