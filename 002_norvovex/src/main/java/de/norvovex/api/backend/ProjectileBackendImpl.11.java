package de.norvovex.api.backend;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.profiles.ProfileManager;
import com.cyteto.v20.application.profiles.UserProfile;
import com.cyteto.v20.bean.BeanAccessException;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.likes.AllLikes;
import com.cyteto.v20.likes.MyLikes;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.accounting.ConfirmationHeader;
import de.norvovex.api.accounting.ConfirmationHeaderBean;
import de.norvovex.api.accounting.ConfirmationHeaderFilter;
import de.norvovex.api.accounting.ConfirmationLine;
import de.norvovex.api.accounting.ConfirmationLineBean;
import de.norvovex.api.accounting.ConfirmationLineFilter;
import de.norvovex.api.accounting.OfferLineBean;
import de.norvovex.api.hr.Profile;
import de.norvovex.api.hr.ProfileFilter;
import de.norvovex.api.team.Like;
import de.norvovex.api.team.LikeFilter;
import de.norvovex.projectile.Projectile;
import java.util.List;

public class ProjectileBackendImpl implements ProjectileBackend {

    private Projectile projectile;

    @Override
    public Reply<?> metaOfferLine( String id, String field ) {
        DocumentLink link = new DocumentLink( "Default", "OfferLine", new DocumentId( id ) );
        return meta( link, field, new OfferLineBean() );
    }

    @Override
    public Reply<?> localOfferLine( String id, String field ) {
        DocumentId idObject = new DocumentId( id );
        DocumentLink link = new DocumentLink( "Default", "OfferLine", idObject );
        return local( link, field, new OfferLineBean() );
    }

    @Override
    public Reply<ConfirmationHeader> listConfirmationHeaders(
        ConfirmationHeaderFilter filter, List<String> bsmExtraFields ) {

        // The reply is capped by the filter's maximum entry count rather than by the query.
        Reply<ConfirmationHeader> result =
            new Reply<ConfirmationHeader>(
                ConfirmationHeader.class, filter.getMaxEntryCount() );
        Query query = Query.create( true, "ConfirmationHeader" );
        // The project id is wrapped in a Default/Project link because the Project field holds a
        // link, not a plain id.
        if( J.notEmpty( filter.getProject() ) ) {
            query.add(
                Query.exp(
                    "Project",
                    Comparator.Type.Equal,
                    new Value( new DocumentLink( "Default", "Project", new Value( filter.getProject() ) ) ) ) );
        }
        if( J.notNull( filter.getCustomer() ) ) {
            DocumentLink customerLink = new DocumentLink(
                "Default", "Customer", new Value( filter.getCustomer() ) );
            // Customer is not a field of the header, so the Project link is followed first and
            // Project.Customer is compared to a link built from the filter value.
            query.add(
                Query.and(
                    Query.exp(
                        "Project", Comparator.Type.LinksTo, "Project" ),
                    Query.exp(
                        "Project.Customer", Comparator.Type.Equal, new Value( customerLink ) ) ) );
        }
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {
            ConfirmationHeaderBean bean = new ConfirmationHeaderBean();
            DocumentBeanAccess accessControl =
                new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, accessControl );
            // The id is formatted from the stored document's own link, so listed ids match those
            // accepted by the get, update and delete methods.
            bean.setId(
                new DocumentId( document.createDocumentLink() ).format() );
            result.add( bean );
        }
        return result;
    }

    @Override
    public EntityReply<ConfirmationHeader> createConfirmationHeader( ConfirmationHeader entity ) {
        return createAndSave(
            "ConfirmationHeader",
            entity,
            ConfirmationHeader.class,
            new ConfirmationHeaderBean(),
            new ConfirmationHeaderBean(),
            true );
    }

    @Override
    public EntityReply<ConfirmationHeader> getConfirmationHeader( 
        String id, List<String> bsmExtraFields ) {
        return read( "ConfirmationHeader", id, new ConfirmationHeaderBean(), ConfirmationHeader.class, bsmExtraFields );
    }

    @Override
    public EntityReply<ConfirmationHeader> updateConfirmationHeader(
        String id, ConfirmationHeader entity ) {
        return updateAndSave(
            "ConfirmationHeader",
            id,
            entity,
            ConfirmationHeader.class,
            new ConfirmationHeaderBean(),
            new ConfirmationHeaderBean() );
    }

    @Override
    public Reply<?> deleteConfirmationHeader( String id ) {
        return delete("ConfirmationHeader", id );
    }

    @Override
    public Reply<?> metaConfirmationHeader(String id, String field ) {
        return meta("ConfirmationHeader", id, field, new ConfirmationHeaderBean() );
    }

    @Override
    public Reply<?> localConfirmationHeader(String id, String field ) {
        return local("ConfirmationHeader", id, field, new ConfirmationHeaderBean() );
    }
    
    @Override
    public Reply<ConfirmationLine> listConfirmationLines(
        ConfirmationLineFilter filter, List<String> bsmExtraFields ) {

        Reply<ConfirmationLine> result =
            new Reply<ConfirmationLine>(
                ConfirmationLine.class, filter.getMaxEntryCount() );
        // Each filter that is set adds its own clause to this query; with no filter set, every
        // ConfirmationLine the query returns is listed.
        Query query = Query.create( true, "ConfirmationLine" );
        // The project is matched on the header the line belongs to, so this clause joins through
        // Confirmation before comparing ConfirmationHeader.Project.
        if( J.notEmpty( filter.getProject() ) ) {
            query.add(
                Query.and(
                    Query.exp(
                        "Confirmation",
                        Comparator.Type.LinksTo,
                        "ConfirmationHeader" ),
                    Query.exp(
                        "ConfirmationHeader.Project",
                        Comparator.Type.Equal,
                        new Value( new DocumentLink( "Default", "Project", new Value( filter.getProject() ) ) ) ) ) );
        }
        if( J.notNull( filter.getCustomer() ) ) {
            DocumentLink customerLink = new DocumentLink(
                "Default", "Customer", new Value( filter.getCustomer() ) );
            // The customer is reached through two links, line to ConfirmationHeader, then header
            // to Project, then Project.Customer, so each LinksTo step must precede the field path
            // that uses it.
            query.add(
                Query.and(
                    Query.exp(
                        "Confirmation",
                        Comparator.Type.LinksTo,
                        "ConfirmationHeader" ),
                    Query.exp(
                        "ConfirmationHeader.Project",
                        Comparator.Type.LinksTo,
                        "Project" ),
                    Query.exp(
                        "Project.Customer",
                        Comparator.Type.Equal,
                        new Value( customerLink ) ),
                    false ) );
        }
        // Restricts lines to one header by comparing the Confirmation link directly, with no join
        // needed.
        if( J.notNull( filter.getConfirmationHeader() ) ) {
            DocumentLink offerLink = new DocumentLink(
                "Default", "ConfirmationHeader", new Value( filter.getConfirmationHeader() ) );
            query.add(
                Query.exp(
                    "Confirmation",
                    Comparator.Type.Equal,
                    new Value( offerLink ) ) );
        }
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {
            ConfirmationLineBean bean = new ConfirmationLineBean();
            DocumentBeanAccess accessControl =
                new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, accessControl );
            // As with headers, the id comes from the document link, not from any input value.
            bean.setId(
                new DocumentId( document.createDocumentLink() ).format() );
            result.add( bean );
        }
        return result;
    }

    @Override
    public EntityReply<ConfirmationLine> createConfirmationLine( ConfirmationLine entity ) {
        // A line may be created without a header; only when a header id is given is the parent
        // loaded and passed on to be linked.
        String confirmationId = entity.getConfirmation();
        Document confirmationHeaderDocument = null;
        if( confirmationId != null ) {
            Application application = projectile.getApplication();
            DocumentLink link = new DocumentLink( "Default", "ConfirmationHeader", new Value( confirmationId ) );
            // The header is fetched before anything is created, so an unknown id yields a
            // not-found reply and a missing permission yields ACCESS_DENIED, and in both cases no
            // line is saved.
            try {
                confirmationHeaderDocument = application.getDocument( link );
            }
            catch( DataNotFoundException ex ) {
                return new EntityReply<ConfirmationLine>(
                    Reply.notFound( "ConfirmationHeader: " + confirmationId ) );
            }
            catch( AccessException ex ) {
                return new EntityReply<ConfirmationLine>(
                    StatusCode.ACCESS_DENIED,
                    "No access to confirmation header: " + confirmationId + ": " + ex.toString( application ) );
            }
        }
        // The loaded header, or null when no confirmation id was given, is passed together with
        // "ConfirmationLines" so the new line is attached to that parent.
        return createAndSave(
            "Default",
            "ConfirmationLine",
            entity,
            ConfirmationLine.class,
            new ConfirmationLineBean(),
            new ConfirmationLineBean(),
            confirmationHeaderDocument,
            "ConfirmationLines",
            true );
    }

    @Override
    public EntityReply<ConfirmationLine> getConfirmationLine(
        String id, List<String> bsmExtraFields ) {
        ConfirmationLineBean entity = new ConfirmationLineBean();
        DocumentId idObject = new DocumentId( id );
        DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", idObject );
        try {
            Document document = projectile.getApplication().getDocument( link );
            DocumentBeanAccess accessControl =
                new DocumentBeanAccess( document, false );
            entity.fromDocument( document, bsmExtraFields, accessControl );
            // Here the id is formatted from the requested id, since the document was fetched by
            // that same link.
            entity.setId( idObject.format() );
            return new EntityReply<ConfirmationLine>( ConfirmationLine.class, entity );
        }
        catch( Exception ex ) {
            return new EntityReply<ConfirmationLine>( ex, projectile.getApplication() );
        }
    }

    @Override
    public EntityReply<ConfirmationLine> updateConfirmationLine( 
        String id, ConfirmationLine entity ) {
        Application application = projectile.getApplication();
        try {
            DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", new DocumentId( id ) );
            // bean1 is filled by update and then reused by save, so the same instance must go to
            // both calls; bean2 is a separate instance for save.
            ConfirmationLineBean bean1 = new ConfirmationLineBean();
            ConfirmationLineBean bean2 = new ConfirmationLineBean();
            Document document = update( application, link, entity, ConfirmationLine.class, bean1 );
            return save( application, document, entity, ConfirmationLine.class, bean1, bean2 );
        }
        catch( DataNotFoundException ex ) {
            return new EntityReply<ConfirmationLine>(
                Reply.notFound( "ConfirmationLine: " + id ) );
        }
        catch( BeanAccessException ex ) {
            return new EntityReply<ConfirmationLine>( ex, application );
        }
        catch( Exception ex ) {
            return new EntityReply<ConfirmationLine>( ex, application );
        }
    }

    @Override
    public Reply<?> deleteConfirmationLine( String id ) {
        DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", new DocumentId( id ) );
        return delete( link );
    }

    @Override
    public Reply<?> metaConfirmationLine( String id, String field ) {
        DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", new DocumentId( id ) );
        return meta( link, field, new ConfirmationLineBean() );
    }

    @Override
    public Reply<?> localConfirmationLine( String id, String field ) {
        DocumentId idObject = new DocumentId( id );
        DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", idObject );
        return local( link, field, new ConfirmationLineBean() );
    }
    
    @Override
    public Reply<Profile> listProfiles( ProfileFilter filter, List<String> bsmExtraFields ) {
        Application application = projectile.getApplication();
        Reply<Profile> reply = new EntityReply<Profile>( Profile.class );
        ProfileManager profileManager = ProfileManager.getInstance( application );
        // When showMine is set, the id list is ignored and only the current user's profile is
        // returned.
        if( filter.getShowMine() ) {
            reply.add( createProfileBean( profileManager.getCurrentProfile() ) );
        }
        else {
            DirectoryService directoryService =
                (DirectoryService)application.getComponentOfType( DirectoryService.class );
            String clientId = application.getClientId();
            // Ids are external ids mapped to users for this client; ids with no user or no profile
            // are skipped silently, so the reply may hold fewer entries than requested, or none.
            for( String id : filter.getId() ) {
                UserId userId = directoryService.getUserIdForExternalId( clientId, id );
                if( userId != null ) {
                    UserProfile profile = profileManager.getProfile( userId );
                    if( profile != null ) {
                        reply.add( createProfileBean( profile ) );
                    }
                }
            }
        }
        return reply;
    }

    @Override
    public EntityReply<Profile> getProfile( String id, List<String> bsmExtraFields ) {
        Application application = projectile.getApplication();
        DirectoryService directoryService =
            (DirectoryService)application.getComponentOfType( DirectoryService.class );
        String clientId = application.getClientId();
        // An unmapped external id and a user without a profile both end in the same not-found
        // reply.
        UserId userId = directoryService.getUserIdForExternalId( clientId, id );
        if( userId != null ) {
            ProfileManager profileManager = ProfileManager.getInstance( application );
            UserProfile profile = profileManager.getProfile( userId );
            if( profile != null ) {
                return new EntityReply<Profile>( Profile.class, createProfileBean( profile ) );
            }
        }
        return Reply.notFound( "Profile " + id );
    }
    
    /**
     * Copies only id, name and image into the API bean.
     */
    private Profile createProfileBean( UserProfile userProfile ) {
        Profile profile = new Profile();
        profile.setId( userProfile.getId() );
        profile.setName( userProfile.getName() );
        profile.setImage( userProfile.getImage() );
        return profile;
    }

    @Override
    public Reply<Like> listLikes( LikeFilter filter, List<String> bsmExtraFields ) {
        Application application = projectile.getApplication();
        MyLikes myLikes = MyLikes.getInstance( application );
        Reply<Like> reply = new EntityReply<Like>( Like.class );
        // Only the current user's likes are listed, so each entry is marked liked; the total count
        // is left null here and is filled only by getLike.
        for( DocumentLink link : myLikes.getLikes() ) {
            Like like = new Like();
            // The link's string form serves as the id, which getLike and updateLike parse back
            // into a DocumentLink.
            like.setId( link.toString() );
            like.setLike( true );
            like.setLikes( null );
            reply.add( like );
        }
        return reply;
    }

    @Override
    public EntityReply<Like> createLike( Like entity ) {
        Application application = projectile.getApplication();
        MyLikes myLikes = MyLikes.getInstance( application );
        try {
            // The entity id must be a parsable document link; a malformed one returns an error
            // reply and changes nothing.
            DocumentLink link = new DocumentLink( entity.getId() );
            // A false like flag removes the current user's like, so this call both sets and
            // clears.
            if( entity.isLike() ) {
                myLikes.like( link );
            }
            else {
                myLikes.unlike( link );
            }
            // The reply is read back after the change, giving the current user's flag and the
            // total count across users of this client.
            return getLike( entity.getId(), null );
        }
        catch( MalformedDocumentLinkException ex ) {
            return new EntityReply<Like>( ex, application );
        }
    }

    @Override
    public EntityReply<Like> getLike( String id, List<String> bsmExtraFields ) {
        Application application = projectile.getApplication();
        try {
            MyLikes myLikes = MyLikes.getInstance( application );
            DocumentLink link = new DocumentLink( id );
            // The total is looked up per client, so likes from other clients are not counted.
            AllLikes likesManager = AllLikes.getInstance();
            Like like = new Like();
            like.setId( id );
            like.setLike( myLikes.hasLike( link ) );
            like.setLikes( likesManager.getLikes( application.getClientId(), link ) );
            EntityReply<Like> reply = new EntityReply<Like>( Like.class );
            reply.add( like );
            return reply;
        }
        catch( MalformedDocumentLinkException ex ) {
            return new EntityReply<Like>( ex, application );
        }
    }

    @Override
    public EntityReply<Like> updateLike( String id, Like entity ) {
        Application application = projectile.getApplication();
        MyLikes myLikes = MyLikes.getInstance( application );
        try {
            // Works like createLike, but the link comes from the path id, not from the entity.
            DocumentLink link = new DocumentLink( id );
            if( entity.isLike() ) {
                myLikes.like( link );
            }
            else {
                myLikes.unlike( link );
            }
            return getLike( id, null );
        }
        catch( MalformedDocumentLinkException ex ) {
            return new EntityReply<Like>( ex, application );
        }
    }
}
