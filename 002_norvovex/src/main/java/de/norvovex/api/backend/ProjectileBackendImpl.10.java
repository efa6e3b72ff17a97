package de.norvovex.api.backend;
import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.LocalReply;
import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.profiles.ProfileManager;
import com.cyteto.v20.application.profiles.UserProfile;
import com.cyteto.v20.bean.BeanAccessException;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.base.FlyerReply;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.forum.ForumUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.NumberUtils;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.accounting.OfferHeader;
import de.norvovex.api.accounting.OfferHeaderBean;
import de.norvovex.api.accounting.OfferHeaderFilter;
import de.norvovex.api.accounting.OfferLine;
import de.norvovex.api.accounting.OfferLineBean;
import de.norvovex.api.accounting.OfferLineFilter;
import de.norvovex.api.flyer.FileHistory;
import de.norvovex.api.flyer.FileHistoryId;
import de.norvovex.api.flyer.FileRevision;
import de.norvovex.api.flyer.FileRevisionFilter;
import de.norvovex.api.flyer.FileRevisionId;
import de.norvovex.api.flyer.FlyerApiUtils;
import de.norvovex.api.forum.Conversation;
import de.norvovex.api.forum.ForumEntry;
import de.norvovex.api.forum.ForumEntryBean;
import de.norvovex.api.forum.ForumEntryFilter;
import de.norvovex.api.forum.Topic;
import de.norvovex.api.forum.TopicBean;
import de.norvovex.api.forum.TopicFilter;
import de.norvovex.projectile.Projectile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ProjectileBackendImpl implements ProjectileBackend {

	private Projectile projectile;

	@Override
	public Reply<FileHistory> localFileHistory(String id, String field) {
		return new EntityReply( Reply.unsupported() );
	}

	@Override
	public Reply<FileRevision> listFileRevisions( FileRevisionFilter filter, List<String> bsmExtraFields ) {

		Application application = projectile.getApplication();

		// A file history id is required, because revisions are only listed within one history;
		// without it the reply is INVALID_PARAMETERS.
		if ( J.isNull( filter.getFileHistory() ) ) {
			return new EntityReply( StatusCode.INVALID_PARAMETERS, Phrase.mustNotBeEmpty( "FileHistory" ).toString( application ) );
		}

		FileHistoryId historyId = FileHistoryId.parse( filter.getFileHistory() );

		// The folder is loaded with access level 2 before the history is read, so a folder error
		// is reported before any file-name error.
		FlyerReply reply = FlyerUtils.getFolder( application, historyId.getFolderId(), (byte) 2 );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "Folder", historyId.getFolderId() );
		}

		reply = FlyerUtils.getFileHistory( application, reply.getFolder(), historyId.getFileName() );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "FileHistory", historyId.getFileName() );
		}

		EntityReply<FileRevision> entityReply = new EntityReply<>( FileRevision.class );

		com.cyteto.v20.flyer2.FileHistory fileHistory = reply.getFileHistory();
		// The history id is rebuilt from the loaded history rather than reusing the parsed filter
		// value, and every returned revision shares it.
		FileHistoryId fileHistoryId = FlyerApiUtils.createFileHistoryId( historyId.getFolderId(), fileHistory );
		// Every revision of the history is returned; the filter gives no paging or version range.
		for ( com.cyteto.v20.flyer2.FileRevision revision : fileHistory ) {
			FileRevision entity = FlyerApiUtils.createFileRevision( application, fileHistoryId, revision );
			entityReply.add( entity );
		}

		return entityReply;

	}

	@Override
	public Reply<FileRevision> getFileRevision( String id, List<String> bsmExtraFields ) {
		Application application = projectile.getApplication();
		FileRevisionId revisionId = FileRevisionId.parse( id );
		FlyerReply reply = FlyerUtils.getFolder( application, revisionId.getFolderId(), (byte) 2 );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "Folder", revisionId.getFolderId() );
		}
		reply = FlyerUtils.getFileHistory( application, reply.getFolder(), revisionId.getFileName() );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "FileHistory", revisionId.getFileName() );
		}
		// A version missing from the history gives not-found, not an error.
		com.cyteto.v20.flyer2.FileRevision revision = reply.getFileHistory().getRevision( revisionId.getVersion() );
		if ( revision == null ) {
			return new EntityReply<>( Reply.notFound( "FileRevision: " + revisionId.getVersion() ) );
		}
		return new EntityReply<>( FileRevision.class, FlyerApiUtils.createFileRevision( application, revisionId.getHistoryId(), revision ) );
	}

	@Override
	public Reply<FileRevision> updateFileRevision( String id, FileRevision entity ) {

		Application application = projectile.getApplication();
		FileRevisionId revisionId = FileRevisionId.parse( id );

		FlyerReply reply = FlyerUtils.getFolder( application, revisionId.getFolderId(), (byte) 2 );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "Folder", revisionId.getFolderId() );
		}
		reply = FlyerUtils.getFileHistory( application, reply.getFolder(), revisionId.getFileName() );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "FileHistory", revisionId.getFileName() );
		}

		Lock lock = reply.getFileHistory().getLock();
		// A lock held by the current user does not block the update; the user id is compared as
		// its decimal string form against the lock's user.
		boolean locked = ( lock != null ) && !lock.getUser().equals( "" + application.getUserId() );
		if ( locked ) {
			// Only a holder of the FlyerAdmin credential may change a revision locked by someone
			// else; everyone else gets ACCESS_DENIED before the revision is even looked up.
			Credential flyerAdmin = new Credential( "FlyerAdmin", new LocalizedString( "Flyer", "FlyerAdmin" ) );
			boolean overrideLocks = application.getAcl().enabled( flyerAdmin, false );
			if ( !overrideLocks ) {
				String message = Phrase.noAccessTo( Loc.name( "FileRevision" ).append( id ) ).toString( application );
				return new EntityReply<>( StatusCode.ACCESS_DENIED, message );
			}
		}

		com.cyteto.v20.flyer2.FileRevision revision = reply.getFileHistory().getRevision( revisionId.getVersion() );
		if ( revision == null ) {
			return new EntityReply<>( Reply.notFound( "FileRevision: " + revisionId.getVersion() ) );
		}
		try {
			revision.changeComment( entity.getComment() );
		} catch ( BackendProblem ex ) {
			return new EntityReply<>( StatusCode.SYSTEM_ERROR, ex.getMessage() );
		}

		return new EntityReply<>( FileRevision.class, FlyerApiUtils.createFileRevision( application, revisionId.getHistoryId(), revision ) );

	}

	@Override
	public Reply<FileRevision> deleteFileRevision( String id ) {
		Application application = projectile.getApplication();
		FileRevisionId revisionId = FileRevisionId.parse( id );
		// Deleting asks for access level 4 on the folder, while reading and updating use 2.
		FlyerReply reply = FlyerUtils.getFolder( application, revisionId.getFolderId(), (byte) 4 );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "Folder", revisionId.getFolderId() );
		}
		reply = FlyerUtils.getFileHistory( application, reply.getFolder(), revisionId.getFileName() );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "FileHistory", revisionId.getFileName() );
		}
		com.cyteto.v20.flyer2.FileRevision revision = reply.getFileHistory().getRevision( revisionId.getVersion() );
		if ( revision == null ) {
			return new EntityReply<>( Reply.notFound( "FileRevision: " + revisionId.getVersion() ) );
		}
		String clientId = application.getClientId();
		String userId = NumberUtils.formatInt( application.getUserId() );
		// Reports OK or SYSTEM_ERROR from the boolean result only; the caller learns no reason for
		// a failed delete.
		if ( reply.getFileHistory().deleteRevision( clientId, userId, revision.getVersion() ) ) {
			return new Reply<>( StatusCode.OK, "Document was deleted" );
		} else {
			return new Reply<>( StatusCode.SYSTEM_ERROR, "Document cannot be deleted" );
		}
	}

	@Override
	public Reply<FileRevision> metaFileRevision( String id, String field ) {
		return new EntityReply( Reply.unsupported() );
	}

	@Override
	public Reply<FileRevision> localFileRevision( String id, String field ) {
		return new EntityReply( Reply.unsupported() );
	}

	@Override
	public Projectile getProjectile() {
		return projectile;
	}

	@Override
	public Reply<ForumEntry> listForumEntries( ForumEntryFilter filter, List<String> bsmExtraFields ) {
		// The reply is capped at the filter's maximum entry count. The text, topic, reply-to and
		// link filters combine, and empty filter values are left out.
		Reply<ForumEntry> result = new Reply<>( ForumEntry.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "ForumEntry" );

		if ( !J.isEmpty(filter.getTopic() )) {
			query.add( Query.exp( "Topic", Comparator.Type.Equal, new Value( filter.getTopic() ) ) );
		}
		if ( !J.isEmpty(filter.getText() )) {
			query.add( Query.exp( "Text", Comparator.Type.ContainsText, new Value( filter.getText() ) ) );
		}
		if ( !J.isEmpty(filter.getInReplyTo() )) {
			query.add( Query.exp( "InReplyTo", Comparator.Type.Equal, new Value( filter.getInReplyTo() ) ) );
		}
		if ( !J.isEmpty(filter.getLink() )) {
			query.add( Query.exp( "Links", Comparator.Type.ContainsElement, new Value( filter.getLink() ) ) );
		}

		Application application = projectile.getApplication();

		for ( Document document : application.perform( query, "Forum" )) {
			ForumEntryBean bean = new ForumEntryBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			bean.fromDocument( document, bsmExtraFields, accessControl );
			result.add( bean );
		}

		addProfileImages( result );

		return result;
	}

	@Override
	public Reply<ForumEntry> createForumEntry( ForumEntry entity ) {
		EntityReply<ForumEntry> result = createAndSave( "Forum", "ForumEntry", entity, ForumEntry.class,
				new ForumEntryBean(), new ForumEntryBean(), false );
		addProfileImages( result );
		return result;
	}

	@Override
	public EntityReply<ForumEntry> getForumEntry( String id, List<String> bsmExtraFields ) {
		EntityReply<ForumEntry> result = read( "Forum", "ForumEntry", id, new ForumEntryBean(), ForumEntry.class, bsmExtraFields);
		addProfileImages( result );
		return result;
	}

	@Override
	public Reply<ForumEntry> updateForumEntry( String id, ForumEntry entity ) {
		EntityReply<ForumEntry> result = updateAndSave( "Forum", "ForumEntry", id, entity, ForumEntry.class, new ForumEntryBean(), new ForumEntryBean() );
		addProfileImages( result );
		return result;
	}

	/**
	 * Fills in the last modifier's profile image for each entry. The lastModifiedBy value is
	 * treated as an external id and mapped to a user id for the current client. Entries with no
	 * matching user or profile keep no image, and the reply is changed in place.
	 */
	private void addProfileImages( Reply<ForumEntry> result ) {

		// Profile images:
		Application application = projectile.getApplication();
		DirectoryService directoryService = (DirectoryService)application.getComponentOfType( DirectoryService.class );
		String clientId = application.getClientId();
		ProfileManager profileManager = ProfileManager.getInstance( application );
		for ( int i = 0; i < result.size(); i++ ) {
			ForumEntry entry = result.get( i );
			String employeeId = entry.getLastModifiedBy();
			UserId userId = directoryService.getUserIdForExternalId( clientId, employeeId );
			if ( userId != null ) {
				UserProfile profile = profileManager.getProfile( userId );
				if ( profile != null ) {
					entry.setLastModifiedByImageURL( profile.getImage() );
				}
			}
		}

	}

	@Override
	public Reply<?> deleteForumEntry( String id ) {

		Application application = projectile.getApplication();
		// Direct children are deleted first, then the entry itself; results of the child deletes
		// are discarded, so a failed child delete does not stop the parent from being deleted.
		for ( String childId : ForumUtils.findChildEntries( application, id )) {
			delete( "Forum", "ForumEntry", childId );
		}

		return delete( "Forum", "ForumEntry", id );
	}

	@Override
	public MetaReply metaForumEntry( String id, String field ) {
		return meta( "Forum", "ForumEntry", id, field, new ForumEntryBean() );
	}

	@Override
	public LocalReply localForumEntry( String id, String field ) {
		return local( "Forum", "ForumEntry", id, field, new ForumEntryBean() );
	}

	@Override
	public Reply<Topic> listTopics( TopicFilter filter, List<String> bsmExtraFields ) {
		Reply<Topic> result = new Reply<>( Topic.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "Topic" );

		if ( !J.isEmpty( filter.getTitle() ) ) {
			query.add( Query.exp( "Title", Comparator.Type.ContainsText, new Value( filter.getTitle() ) ) );
		}

		Application application = projectile.getApplication();

		CollectionDocument topics = application.perform( query, "Forum" );

		// A link filter narrows topics to those that have at least one ForumEntry carrying the
		// link, matched on entry Topic equal to topic Title. If no entry carries the link, the
		// result is empty rather than unfiltered.
		if ( !J.isEmpty( filter.getLink() ) ) {
			Query entryQuery = Query.create( true, "ForumEntry" );
			entryQuery.add( Query.exp( "Links", Comparator.Type.ContainsElement, new Value( filter.getLink() ) ) );
			CollectionDocument entries = application.perform( entryQuery, "Forum" );
			CollectionDocument filtered = new CollectionDocument( application );
			if ( entries.getDocumentCount() > 0 ) {
				// Topics are keyed by Title, so two topics with the same title leave only the last
				// one in the map. Each matching entry adds its topic again, so a topic with three
				// linked entries appears three times.
				Map<String,Document> topicsByTitle = new HashMap<>();
				for ( Document topic : topics ) {
					topicsByTitle.put( topic.stringValue( "Title" ), topic );
				}
				for ( Document entry : entries ) {
					Document topic = topicsByTitle.get( entry.stringValue( "Topic" ) );
					if ( topic != null ) {
						filtered.addDocument( topic );
					}
				}
			}
			topics = filtered;
		}

		for ( Document document : topics ) {
			TopicBean bean = new TopicBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			bean.fromDocument( document, bsmExtraFields, accessControl );
			result.add( bean );
		}

		return result;
	}

	@Override
	public Reply<Topic> getTopic( String id, List<String> bsmExtraFields ) {
		return read("Forum", "Topic", id, new TopicBean(), Topic.class, bsmExtraFields);
	}

	/**
	 * Builds the reply chain starting at the given entry. The starting entry itself is not
	 * included, so an entry with no InReplyTo yields an empty chain and a not-found reply.
	 */
	@Override
	public Reply<Conversation> getConversation( String id, List<String> bsmExtraFields ) {
		Application application = projectile.getApplication();
		// Ancestors are pushed nearest first; copying the Stack into a list keeps that insertion
		// order, so entries run from the direct parent up to the thread root.
		Stack<String> entries = new Stack<>();
		followUp( application, entries, id, false );
		if ( entries.isEmpty() ) {
			return Reply.notFound( "Conversation " + id );
		}
		Conversation conversation = new Conversation();
		conversation.setId( id );
		conversation.setEntries( new ArrayList<>( entries ) );
		return new EntityReply<>( Conversation.class, conversation );
	}

	/**
	 * Walks the InReplyTo links recursively, one level per call; a cycle in the links would
	 * recurse until the stack overflows. A missing document ends the walk silently, keeping
	 * whatever was collected so far.
	 */
	private void followUp( Application application, Stack<String> entries, String id, boolean addThis ) {
		DocumentLink link = new DocumentLink( "Forum", "ForumEntry", new Value( id ) );
		try {
			Document document = application.load( link );
			if ( addThis ) {
				entries.add( document.stringValue( "Id" ) );
			}
			String inReplyTo = document.stringValue( "InReplyTo" );
			if ( J.notNull( inReplyTo )) {
				followUp( application, entries, inReplyTo, true );
			}
		} catch ( DataNotFoundException ex ) {
			// Ignore missing documents
		}
	}

	@Override
	public Reply<OfferHeader> listOfferHeaders( OfferHeaderFilter filter, List<String> bsmExtraFields ) {
		Reply<OfferHeader> result = new Reply<>( OfferHeader.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "OfferHeader" );

		if ( J.notEmpty( filter.getProject() ) ) {
			query.add( Query.exp( "Project", Comparator.Type.Equal,
					new Value( new DocumentLink("Default", "Project", new Value(filter.getProject() ) ) ) ) );
		}

		// The customer filter joins through the offer's project to compare Project.Customer, so
		// offers without a project never match it.
		if ( J.notNull( filter.getCustomer() ) ) {
			DocumentLink customerLink = new DocumentLink("Default", "Customer", new Value(filter.getCustomer() ));
			query.add( Query.and(
					Query.exp( "Project", Comparator.Type.LinksTo, "Project" ),
					Query.exp( "Project.Customer", Comparator.Type.Equal, new Value( customerLink ) ) ) );
		}

		Application application = projectile.getApplication();

		for ( Document document : application.perform( query )) {

			OfferHeaderBean bean = new OfferHeaderBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			bean.fromDocument( document, bsmExtraFields, accessControl );
			// The id is replaced with the formatted document link, so callers get the same id
			// format that getOfferHeader and the update and delete calls take.
			bean.setId( new DocumentId( document.createDocumentLink() ).format() );
			result.add( bean );

		}

		return result;
	}

	@Override
	public EntityReply<OfferHeader> createOfferHeader( OfferHeader entity ) {
		return createAndSave( "OfferHeader", entity, OfferHeader.class, new OfferHeaderBean(), new OfferHeaderBean(), true );
	}

	@Override
	public EntityReply<OfferHeader> getOfferHeader( String id, List<String> bsmExtraFields ) {
		return read( "OfferHeader", id, new OfferHeaderBean(), OfferHeader.class, bsmExtraFields );
	}

	@Override
	public EntityReply<OfferHeader> updateOfferHeader( String id, OfferHeader entity ) {
		return updateAndSave( "OfferHeader", id, entity, OfferHeader.class, new OfferHeaderBean(), new OfferHeaderBean() );
	}

	@Override
	public Reply<?> deleteOfferHeader( String id ) {
		return delete( "OfferHeader", id );
	}

	@Override
	public Reply<?> metaOfferHeader( String id, String field ) {
		return (Reply)meta( "OfferHeader", id, field, new OfferHeaderBean() );
	}

	@Override
	public Reply<?> localOfferHeader( String id, String field ) {
		return (Reply)local( "OfferHeader", id, field, new OfferHeaderBean() );
	}

	@Override
	public Reply<OfferLine> listOfferLines( OfferLineFilter filter, List<String> bsmExtraFields ) {

		Reply<OfferLine> result = new Reply<>( OfferLine.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "OfferLine" );

		if ( J.notEmpty( filter.getProject() ) ) {
			query.add( Query.and(
					Query.exp( "Offer", Comparator.Type.LinksTo, "OfferHeader" ),
					Query.exp( "OfferHeader.Project", Comparator.Type.Equal,
					new Value( new DocumentLink("Default", "Project", new Value(filter.getProject() ) ) ) ) ) );
		}

		if ( J.notNull( filter.getCustomer() ) ) {
			DocumentLink customerLink = new DocumentLink("Default", "Customer", new Value(filter.getCustomer() ));
			// Joins OfferLine to OfferHeader to Project in order to compare the customer. The
			// trailing false is passed to Query.and here but not in the project filter above.
			query.add( Query.and(
					Query.exp( "Offer", Comparator.Type.LinksTo, "OfferHeader" ),
					Query.exp( "OfferHeader.Project", Comparator.Type.LinksTo, "Project" ),
					Query.exp( "Project.Customer", Comparator.Type.Equal, new Value( customerLink ) ),
					false ) );
		}

		// Filters on the offer link directly, without the join used by the project and customer
		// filters.
		if ( J.notNull( filter.getOfferHeader() ) ) {
			DocumentLink offerLink = new DocumentLink( "Default", "OfferHeader", new Value( filter.getOfferHeader() ) );
			query.add( Query.exp( "Offer", Comparator.Type.Equal, new Value( offerLink ) ) );
		}

		Application application = projectile.getApplication();

		for ( Document document : application.perform( query )) {
			OfferLineBean bean = new OfferLineBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			bean.fromDocument( document, bsmExtraFields, accessControl );
			bean.setId( new DocumentId( document.createDocumentLink() ).format() );
			result.add( bean );
		}

		return result;

	}

	@Override
	public EntityReply<OfferLine> createOfferLine( OfferLine entity ) {
		String offerId = entity.getOffer();
		Document offerHeaderDocument = null;
		if ( offerId != null ) {
			Application application = projectile.getApplication();
			DocumentLink link = new DocumentLink( "Default", "OfferHeader", new Value( offerId ) );
			try {
				offerHeaderDocument = application.getDocument( link );
			} catch ( DataNotFoundException ex ) {
				return new EntityReply<>( Reply.notFound( "OfferHeader: " + offerId ) );
			} catch ( AccessException ex ) {
				return new EntityReply<>( StatusCode.ACCESS_DENIED, "No access to offer header: " + offerId + ": " + ex.toString( application ) );
			}
		}
		// The header document is passed along with the collection field "OfferLines", so the new
		// line can be attached to that header.
		return createAndSave( "Default", "OfferLine", entity, OfferLine.class, new OfferLineBean(), new OfferLineBean(), offerHeaderDocument, "OfferLines", true );
	}

	@Override
	public EntityReply<OfferLine> getOfferLine( String id, List<String> bsmExtraFields ) {
		OfferLineBean entity = new OfferLineBean();
		// The id is parsed as a DocumentId, the same format that listOfferLines writes into each
		// bean.
		DocumentId idObject = new DocumentId( id );
		DocumentLink link = new DocumentLink( "Default", "OfferLine", idObject );
		try {
			Document document = projectile.getApplication().getDocument( link );
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			entity.fromDocument( document, bsmExtraFields, accessControl );
			entity.setId( idObject.format() );
			return new EntityReply<>( OfferLine.class, entity );
		} catch ( Exception ex ) {
			return new EntityReply<>( ex, projectile.getApplication() );
		}
	}

	@Override
	public EntityReply<OfferLine> updateOfferLine( String id, OfferLine entity ) {
		Application application = projectile.getApplication();
		try {
			DocumentLink link = new DocumentLink( "Default", "OfferLine", new DocumentId( id ) );
			OfferLineBean bean1 = new OfferLineBean();
			OfferLineBean bean2 = new OfferLineBean();
			// The document is loaded and changed with bean1 first, then saved with both beans. A
			// missing line maps to not-found; every other failure becomes an exception-based
			// reply.
			Document document = update( application, link, entity, OfferLine.class, bean1 );
			return save( application, document, entity, OfferLine.class, bean1, bean2 );
		} catch ( DataNotFoundException ex ) {
			return new EntityReply<>( Reply.notFound( "OfferLine: " + id ) );
		} catch ( BeanAccessException ex ) {
			return new EntityReply<>( ex, application );
		} catch ( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}

	@Override
	public Reply<?> deleteOfferLine( String id ) {
		DocumentLink link = new DocumentLink( "Default", "OfferLine", new DocumentId( id ) );
		return delete( link );
	}

}
