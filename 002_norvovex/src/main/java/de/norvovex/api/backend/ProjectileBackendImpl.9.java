package de.norvovex.api.backend;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerReply;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.infomarket.DetailedStatistics;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.Statistics;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.flyer.FileHistory;
import de.norvovex.api.flyer.FileHistoryFilter;
import de.norvovex.api.flyer.FileHistoryId;
import de.norvovex.api.flyer.FlyerApiUtils;
import de.norvovex.api.flyer.Folder;
import de.norvovex.api.flyer.FolderFilter;
import de.norvovex.api.infomarket.InfomarketStatistics;
import de.norvovex.api.infomarket.InfomarketTopEntry;
import de.norvovex.api.infomarket.InfomarketTopEntryFilter;
import de.norvovex.api.infomarket.TopList;
import de.norvovex.api.sync.SyncInfo;
import de.norvovex.api.sync.SyncInfoBean;
import de.norvovex.api.sync.SyncInfoFilter;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileDirectoryService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ProjectileBackendImpl implements ProjectileBackend {

	private Projectile projectile;

	@Override
	public Reply<SyncInfo> listSyncInfos(
			SyncInfoFilter filter,
			List<String> bsmExtraFields ) {

		Reply<SyncInfo> result =
				new Reply<>(
						SyncInfo.class,
						filter.getMaxEntryCount() );

		// Every filter field that is non-null adds one expression to this query. A filter with all
		// fields null adds nothing, and the query then matches every SyncInfo document.
		Query query = Query.create( true, "SyncInfo" );

		// Each range bound is inclusive (GreaterOrEqual or LessOrEqual) and is checked
		// independently of its partner. A start given without an end gives an open range, and a
		// start later than the end matches nothing.
		if( filter.getTransactionTimeStart() != null ) {
			query.add(
					Query.exp(
							"TransactionTime",
							Comparator.Type.GreaterOrEqual,
							new Value( filter.getTransactionTimeStart() ) ) );
		}
		if( filter.getTransactionTimeEnd() != null ) {
			query.add(
					Query.exp(
							"TransactionTime",
							Comparator.Type.LessOrEqual,
							new Value( filter.getTransactionTimeEnd() ) ) );
		}
		if( filter.getCreatedStart() != null ) {
			query.add(
					Query.exp(
							"Created",
							Comparator.Type.GreaterOrEqual,
							new Value( filter.getCreatedStart() ) ) );
		}
		if( filter.getCreatedEnd() != null ) {
			query.add(
					Query.exp(
							"Created",
							Comparator.Type.LessOrEqual,
							new Value( filter.getCreatedEnd() ) ) );
		}
		if( filter.getLastModifiedStart() != null ) {
			query.add(
					Query.exp(
							"LastModified",
							Comparator.Type.GreaterOrEqual,
							new Value( filter.getLastModifiedStart() ) ) );
		}
		if( filter.getLastModifiedEnd() != null ) {
			query.add(
					Query.exp(
							"LastModified",
							Comparator.Type.LessOrEqual,
							new Value( filter.getLastModifiedEnd() ) ) );
		}
		if( filter.getTransactionId() != null ) {
			query.add(
					Query.exp(
							"TransactionId",
							Comparator.Type.Equal,
							new Value( filter.getTransactionId() ) ) );
		}
		if( filter.getInterfaceClass() != null ) {
			query.add(
					Query.exp(
							"InterfaceClass",
							Comparator.Type.Equal,
							new Value( filter.getInterfaceClass() ) ) );
		}
		if( filter.getInterfaceInstance() != null ) {
			query.add(
					Query.exp(
							"InterfaceInstance",
							Comparator.Type.Equal,
							new Value( filter.getInterfaceInstance() ) ) );
		}
		if( filter.getInternalEntityClass() != null ) {
			query.add(
					Query.exp(
							"InternalEntityClass",
							Comparator.Type.Equal,
							new Value( filter.getInternalEntityClass() ) ) );
		}
		if( filter.getInternalEntityId() != null ) {
			query.add(
					Query.exp(
							"InternalEntityId",
							Comparator.Type.Equal,
							new Value( filter.getInternalEntityId() ) ) );
		}
		if( filter.getInternalEntityField() != null ) {
			query.add(
					Query.exp(
							"InternalEntityField",
							Comparator.Type.Equal,
							new Value( filter.getInternalEntityField() ) ) );
		}
		if( filter.getExternalEntityClass() != null ) {
			query.add(
					Query.exp(
							"ExternalEntityClass",
							Comparator.Type.Equal,
							new Value( filter.getExternalEntityClass() ) ) );
		}
		if( filter.getExternalEntityId() != null ) {
			query.add(
					Query.exp(
							"ExternalEntityId",
							Comparator.Type.Equal,
							new Value( filter.getExternalEntityId() ) ) );
		}
		if( filter.getExternalEntityField() != null ) {
			query.add(
					Query.exp(
							"ExternalEntityField",
							Comparator.Type.Equal,
							new Value( filter.getExternalEntityField() ) ) );
		}
		if( filter.getMessageClass() != null ) {
			query.add(
					Query.exp(
							"MessageClass",
							Comparator.Type.Equal,
							new Value( filter.getMessageClass() ) ) );
		}
		if( filter.getMessageCode() != null ) {
			query.add(
					Query.exp(
							"MessageCode",
							Comparator.Type.Equal,
							new Value( filter.getMessageCode() ) ) );
		}
		if( filter.getReplyCode() != null ) {
			query.add(
					Query.exp(
							"ReplyCode",
							Comparator.Type.Equal,
							new Value( filter.getReplyCode() ) ) );
		}

		// Each excluded class adds a NotEqual term, and the terms are ANDed. The OR with
		// MessageClass equal to byte 0 keeps documents carrying that value even when exclusions
		// are given. An empty exclude list adds no clause at all, so every message class passes.
		if( !filter.getExcludeMessageClasses().isEmpty() ) {
			List<QueryExpression> excludes = new ArrayList<>();
			for( String exclude : filter.getExcludeMessageClasses() ) {
				excludes.add(
					Query.exp(
						"MessageClass",
						Comparator.Type.NotEqual,
						new Value( exclude ) ) );
			}
			query.add(
					Query.or(
						Query.exp(
							"MessageClass",
							Comparator.Type.Equal,
							new Value( (byte)0 ) ),
						Query.and( excludes ) ) );
		}

		// Sorting on Created with false as the second argument fixes the order of results. The
		// Reply is built with filter.getMaxEntryCount(), so the sort decides which entries are
		// kept when the cap cuts the list.
		query.sort( "Created", false );

		Application application = projectile.getApplication();

		// The query runs under the name "Sync". Each document is turned into a bean through a
		// DocumentBeanAccess created with false, so the caller's bsmExtraFields pass through to
		// fromDocument.
		for( Document document : application.perform( query, "Sync" ) ) {

			SyncInfoBean job = new SyncInfoBean();

			DocumentBeanAccess accessControl =
					new DocumentBeanAccess( document, false );

			job.fromDocument(
					document,
					bsmExtraFields,
					accessControl );

			result.add( job );
		}

		return result;
	}

	@Override
	public Reply<InfomarketStatistics> getInfomarketStatistics(
			String id,
			List<String> bsmExtraFields ) {

		Application application = projectile.getApplication();

		InfoMarketClient client = InfoMarketClient.getInstance( application );

		Statistics statistics =
				client.getServer().getStatistics(
						application.getClientId(), false );

		InfomarketStatistics infomarketStatistics = new InfomarketStatistics();
		infomarketStatistics.setCreated( statistics.getCreatedTime() );
		infomarketStatistics.setKeywords( statistics.getKeyWordCount() );
		infomarketStatistics.setInfonodes( statistics.getInfoNodeCount() );
		infomarketStatistics.setSoftlinks( statistics.getSoftLinkCount() );

		return new EntityReply<>(
				InfomarketStatistics.class,
				infomarketStatistics );
	}

	@Override
	public Reply<InfomarketTopEntry> listTopEntries(
			InfomarketTopEntryFilter filter,
			List<String> bsmExtraFields ) {

		Application application = projectile.getApplication();
		String clientId = application.getClientId();
		InfoMarketClient client = InfoMarketClient.getInstance( application );
		DetailedStatistics detailedStatistics =
				client.getServer().getDetailedStatistics( clientId );

		DirectoryService directoryService =
				(DirectoryService)application.getComponentOfType(
						DirectoryService.class );

		AccessManager accessManager = application.getAccessManager();

		Reply<InfomarketTopEntry> result =
				new Reply<>(
					InfomarketTopEntry.class,
					filter.getMaxEntryCount() );

		TopList topList = filter.getTopList();

		Collection<String> categories = Collections.emptyList();
		Collection<Integer> authors = Collections.emptyList();

		// A null topList means both lists are wanted. Any other value fills only its own list and
		// leaves the other one empty. Category entries are always added before author entries.
		if( topList == null || topList == TopList.CATEGORY ) {
			categories = detailedStatistics.getCategoryTopList();
		}
		if( topList == null || topList == TopList.AUTHOR ) {
			authors = detailedStatistics.getUserTopList();
		}

		for( String category : categories ) {
			InfomarketTopEntry entry = new InfomarketTopEntry();
			entry.setTopList( TopList.CATEGORY.name() );
			entry.setCategory( category );
			entry.setCount( detailedStatistics.getNodeCountForCategory( category ) );
			result.add( entry );
		}

		// An author is skipped without notice when no User exists for the id, or when remapUser
		// returns null. The result can therefore hold fewer author entries than the statistics
		// report.
		for( Integer userId : authors ) {
			User user = accessManager.getUserById( clientId, userId );
			if( user != null ) {
				Document document =
						directoryService.remapUser( user );
				if( document != null ) {
					InfomarketTopEntry entry = new InfomarketTopEntry();
					entry.setTopList( TopList.AUTHOR.name() );
					// The author is sent as the document's Employee field, not as the numeric user
					// id from the statistics. The count is still looked up by the numeric id.
					String employeeId = document.stringValue( "Employee" );
					entry.setAuthor( employeeId );
					entry.setAuthorName( document.getDisplayName( false ) );
					entry.setCount( detailedStatistics.getNodeCountForUser( userId ) );
					result.add( entry );
				}
			}
		}

		return result;
	}

	@Override
	public Reply<Folder> listFolders(
			FolderFilter filter,
			List<String> bsmExtraFields ) {

		// The Reply is created before validation, but it is dropped on the error path. Validation
		// returns a separate EntityReply instead.
		Reply<Folder> result =
				new Reply<>(
						Folder.class,
						filter.getMaxEntryCount() );

		// Only a null name is rejected here, even though the message says "empty". An empty string
		// passes through to the Equal lookup below.
		if( filter.getName() == null ) {
			return new EntityReply<>(
					StatusCode.INVALID_PARAMETERS,
					"Name must not be empty" );
		}

		Application application = projectile.getApplication();

		Flyer flyer = Flyer.getInstance( application );

		// The name must match exactly (Comparator.Type.Equal), so a single name can return several
		// folders.
		for( com.cyteto.v20.flyer.Folder flyerFolder :
			flyer.getFoldersForName( filter.getName(), Comparator.Type.Equal, true ) ) {

			Folder folder = FlyerApiUtils.createFolder( application, flyerFolder );
			result.add( folder );
		}

		return result;
	}

	@Override
	public Reply<Folder> createFolder(
			Folder entity ) {

		Application application = projectile.getApplication();

		Flyer flyer = Flyer.getInstance( application );

		// Either a link or a name is required. When a link is given, the folder is made for that
		// document and the name and parent are ignored.
		if( J.isEmpty( entity.getName() ) && J.isEmpty( entity.getLink() ) ) {
			return new EntityReply<>(
					StatusCode.INVALID_PARAMETERS,
					"Link or Name must not be empty" );
		}

		if( J.notEmpty( entity.getLink() ) ) {

			try {
				DocumentLink link = new DocumentLink( entity.getLink() );

				Document document = application.getDocument( link );

				// The first getFolder call passes false to probe for an existing folder, so a
				// duplicate is reported instead of being returned again. The second call, without
				// the flag, then produces the folder.
				com.cyteto.v20.flyer.Folder newFolder =
						flyer.getFolder( document, false );

				if( newFolder != null ) {
					String message = Phrase.alreadyExists(
							Loc.name( "Folder" ).append( newFolder ) ).
							toString( application );
					return new EntityReply<>( StatusCode.DUPLICATE_KEY, message );
				}

				newFolder = flyer.getFolder( document );

				Folder folder =
						FlyerApiUtils.createFolder( application, newFolder );

				return new EntityReply<>( Folder.class, folder );

			} catch( MalformedDocumentLinkException ex ) {
				return new EntityReply<>(
						StatusCode.INVALID_PARAMETERS,
						"Invalid document link '" + entity.getLink() + "'" );
			} catch( DataNotFoundException  ex ) {
				return new EntityReply<>(
						StatusCode.DATA_NOT_FOUND, ex.toString( application ) );
			} catch( ApplicationException ex ) {
				return new EntityReply<>(
						StatusCode.APPLICATION_ERROR,
						ex.toString( application ) );
			} catch( DatastoreException ex ) {
				return new EntityReply<>(
						StatusCode.SYSTEM_ERROR,
						ex.toString( application ) );
			} catch( QuotaException ex ) {
				return new EntityReply<>(
						StatusCode.APPLICATION_ERROR,
						"Quota exceeded" );
			} catch( AccessException ex ) {
				return new EntityReply<>(
						StatusCode.ACCESS_DENIED,
						ex.toString( application ) );
			}
		}

		// parent

		if( J.isEmpty( entity.getParent() ) ) {
			return new EntityReply<>(
					StatusCode.INVALID_PARAMETERS,
					"Parent must not be empty" );
		}

		// Value.toInt converts the parent id string into the numeric folder id. A null result is
		// reported as "no access" rather than "not found".
		com.cyteto.v20.flyer.Folder parentFolder =
				flyer.getFolder( Value.toInt( entity.getParent() ) );

		if( parentFolder == null ) {
			String message =
					Phrase.noAccessTo(
							Loc.name( "Folder" ).append( entity.getParent() ) ).
									toString( application );
			return new EntityReply<>(
					StatusCode.ACCESS_DENIED,
					message );
		}

		try {
			// This is the same probe-then-create pattern as above. With false the call only looks
			// up the child name, and with true it creates the child.
			com.cyteto.v20.flyer.Folder newFolder =
					parentFolder.getFolder(
							entity.getName(),
							false );

			if( newFolder != null ) {
				String message = Phrase.alreadyExists(
						Loc.name( "Folder" ).append( entity.getName() ) ).
						toString( application );
				return new EntityReply<>( StatusCode.DUPLICATE_KEY, message );
			}

			newFolder =
					parentFolder.getFolder(
						entity.getName(),
						true );

			Folder folder =
					FlyerApiUtils.createFolder( application, newFolder );

			return new EntityReply<>( Folder.class, folder );

		} catch( QuotaException ex ) {
			return new EntityReply<>(
					StatusCode.APPLICATION_ERROR,
					"Quota exceeded" );
		}
	}

	@Override
	public Reply<Folder> getFolder(
			String id,
			List<String> bsmExtraFields ) {

		Application application = projectile.getApplication();
		// The byte passed to FlyerUtils.getFolder differs by operation. Read uses 2, update 3, and
		// delete 4. Reusing the wrong value here would change what the lookup accepts.
		FlyerReply reply = FlyerUtils.getFolder(
				application,
				id,
				(byte)2 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application,
					reply,
					"Folder",
					id );
		}

		Folder folder =
				FlyerApiUtils.createFolder(
						application,
						reply.getFolder() );

		return new EntityReply<>( Folder.class, folder );
	}

	@Override
	public Reply<Folder> updateFolder(
			String id,
			Folder entity ) {

		Application application = projectile.getApplication();
		FlyerReply reply = FlyerUtils.getFolder(
				application,
				id,
				(byte)3 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application,
					reply,
					"Folder",
					id );
		}

		com.cyteto.v20.flyer.Folder flyerFolder = reply.getFolder();

		// Only non-empty fields are applied, so a blank value leaves the stored field unchanged.
		// This means a field cannot be cleared through this call.
		if( J.notEmpty( entity.getName() ) ) {
			flyerFolder.setName( entity.getName() );
		}
		if( J.notEmpty( entity.getDescription() ) ) {
			flyerFolder.setDescription( entity.getDescription() );
		}
		if( J.notEmpty( entity.getParent() ) ) {
			flyerFolder.setParent( entity.getParent() );
		}

		try {
			// The folder is saved through its backing document. The reply is then re-read with
			// getFolder, so the caller sees the stored state and not the incoming entity.
			flyerFolder.getDocument().save( false );
		} catch( DatastoreException ex ) {
			return new EntityReply<>(
					StatusCode.SYSTEM_ERROR,
					ex.toString( application ) );
		} catch( ApplicationException ex ) {
			return new EntityReply<>(
					StatusCode.APPLICATION_ERROR,
					ex.toString( application ) );
		}

		return getFolder( id, null );
	}

	@Override
	public Reply<Folder> deleteFolder( String id ) {
		Application application = projectile.getApplication();
		FlyerReply reply = FlyerUtils.getFolder(
				application,
				id,
				(byte)4 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application,
					reply,
					"Folder",
					id );
		}

		com.cyteto.v20.flyer.Folder flyerFolder = reply.getFolder();

		try {
			// The folder document is deleted through ArchiveManagerContainer.DEFAULT. On success
			// the reply carries status OK with no entity.
			flyerFolder.getDocument().delete( ArchiveManagerContainer.DEFAULT );
			return new EntityReply<>( StatusCode.OK, null );
		} catch( DatastoreException ex ) {
			return new EntityReply<>(
					StatusCode.SYSTEM_ERROR,
					ex.toString( application ) );
		} catch( ApplicationException ex ) {
			return new EntityReply<>(
					StatusCode.APPLICATION_ERROR,
					ex.toString( application ) );
		} catch( AccessException ex ) {
			return new EntityReply<>(
					StatusCode.ACCESS_DENIED,
					ex.toString( application ) );
		}
	}

	@Override
	public Reply<Folder> metaFolder(
			String id,
			String field ) {

		return new EntityReply<>( Reply.unsupported() );
	}

	@Override
	public Reply<Folder> localFolder(
			String id,
			String field ) {

		return new EntityReply<>( Reply.unsupported() );
	}

	@Override
	public Reply<FileHistory> listFileHistories(
			FileHistoryFilter filter,
			List<String> bsmExtraFields ) {

		Application application = projectile.getApplication();

		String folderId = filter.getFolder();
		// Only a null folder id is rejected here. Other invalid ids are handled by the
		// FlyerUtils.getFolder reply.
		if( J.isNull( folderId ) ) {
			return new EntityReply<>(
					StatusCode.INVALID_PARAMETERS,
					Phrase.mustNotBeEmpty( "Folder" ).toString( application ) );
		}

		FlyerReply reply = FlyerUtils.getFolder(
				application,
				folderId,
				(byte)2 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "Folder", folderId );
		}

		com.cyteto.v20.flyer.Folder flyerFolder = reply.getFolder();

		Reply<FileHistory> result =
				new Reply<>(
						FileHistory.class,
						filter.getMaxEntryCount() );

		try {
			// The getFileSystem call passes false, and it may return null. A null file system
			// produces an empty result list, not an error.
			FileSystem fileSystem = flyerFolder.getFileSystem( false );

			if( fileSystem == null ) {
				// empty file system
			} else {

				for( com.cyteto.v20.flyer2.FileHistory fileHistory
						: fileSystem ) {

					String fileName =
							fileHistory.getRelativeFile().toString();

					// The file-name filter is a case-sensitive substring match on the relative
					// path. An empty or null filter lets every file pass.
					if( J.isEmpty( filter.getFileName() ) ||
							fileName.indexOf( filter.getFileName() ) > -1 ) {

						FileHistory entity =
								FlyerApiUtils.createFileHistory(
										application,
										folderId,
										fileHistory );

						result.add( entity );
					}
				}
			}
			return result;
		} catch( QuotaException ex ) {
			return new EntityReply<>(
					StatusCode.SYSTEM_ERROR,
					ex.getLocalizedMessage( application ) );
		} catch( BackendProblem ex ) {
			return new EntityReply<>(
					StatusCode.SYSTEM_ERROR,
					ex.getMessage() );
		}
	}

	@Override
	public Reply<FileHistory> getFileHistory(
			String id,
			List<String> bsmExtraFields ) {

		Application application = projectile.getApplication();

		// The combined id is split into a folder id and a file name. The folder has to resolve
		// first, because the file is looked up inside that folder.
		FileHistoryId fileHistoreId = FileHistoryId.parse( id );
		String folderId = fileHistoreId.getFolderId();
		String fileId = fileHistoreId.getFileName();

		FlyerReply reply = FlyerUtils.getFolder(
				application,
				folderId,
				(byte)2 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "Folder", folderId );
		}

		reply = FlyerUtils.getFileHistory(
				application,
				reply.getFolder(),
				fileId );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "File", fileId );
		}

		com.cyteto.v20.flyer2.FileHistory fileHistory =
				reply.getFileHistory();

		FileHistory entity =
				FlyerApiUtils.createFileHistory(
						application,
						folderId,
						fileHistory );

		return new EntityReply<>( FileHistory.class, entity );
	}

	@Override
	public Reply<FileHistory> updateFileHistory(
			String id,
			FileHistory entity ) {

		Application application = projectile.getApplication();

		FileHistoryId fileHistoreId = FileHistoryId.parse( id );
		String folderId = fileHistoreId.getFolderId();
		String fileId = fileHistoreId.getFileName();

		FlyerReply reply = FlyerUtils.getFolder(
				application,
				folderId,
				(byte)2 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "Folder", folderId );
		}

		reply = FlyerUtils.getFileHistory(
				application,
				reply.getFolder(),
				fileId );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "File", fileId );
		}

		com.cyteto.v20.flyer2.FileHistory fileHistory =
				reply.getFileHistory();

		// The lock state changes only when a requested state is given and differs from the current
		// one. If it is null or equal, nothing is done, and the current entity is returned as it
		// stands.
		boolean locked = fileHistory.getLock() != null;
		if( entity.getLocked() != null && locked != entity.getLocked() ) {
			String clientId = application.getClientId();

			// The lock owner is the user mapped from the projectile employee, not
			// application.getUserId(). If no mapping exists, the call ends with not-found before
			// the lock is touched.
			User lockingUser =
					ProjectileDirectoryService.getUserIdForEmployee(
							projectile.getUser() );
			if( lockingUser == null ) {
				return new EntityReply<>(
						Reply.notFound( "User for employee: " + projectile.getUser() ) );
			}
			String lockingUserId = "" + lockingUser.getId();

			Credential flyerAdmin = new Credential(
					"FlyerAdmin",
					new LocalizedString( "Flyer", "FlyerAdmin" ) );
			// Holding the FlyerAdmin credential allows lock and unlock to override a lock held by
			// another user.
			boolean overrideLocks =
					application.getAcl().enabled( flyerAdmin, false );

			if( locked && !entity.getLocked() ) {
				fileHistory.unlock( clientId, lockingUserId, overrideLocks );
			} else if( !locked && entity.getLocked() ) {
				// Locking requires a comment, but unlocking does not.
				if( J.isEmpty( entity.getLockComment() ) ) {
					return new EntityReply<>(
							StatusCode.VALIDITY_ERROR,
							Phrase.mustNotBeEmpty( Loc.name( "Comment" ) ).
									toString( application ) );
				}
				Date now = application.now().getTime();
				String comment = entity.getLockComment();
				fileHistory.lock(
						clientId, lockingUserId, comment, now, overrideLocks );
			}
		}

		return getFileHistory( id, null );
	}

	@Override
	public Reply<FileHistory> deleteFileHistory(
			String id ) {

		Application application = projectile.getApplication();

		FileHistoryId fileHistoreId = FileHistoryId.parse( id );
		String folderId = fileHistoreId.getFolderId();
		String fileId = fileHistoreId.getFileName();

		FlyerReply reply = FlyerUtils.getFolder(
				application,
				folderId,
				(byte)4 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "Folder", folderId );
		}

		reply = FlyerUtils.getFileHistory(
				application,
				reply.getFolder(),
				fileId );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "File", fileId );
		}

		com.cyteto.v20.flyer2.FileHistory fileHistory =
				reply.getFileHistory();

		String clientId = application.getClientId();
		// The deleting user is given as application.getUserId() converted to a string. This is
		// unlike lock handling, which uses the employee-mapped user.
		String userId = "" + application.getUserId();
		fileHistory.delete( clientId, userId );

		return new Reply<>(
				StatusCode.OK,
				Phrase.wasDeleted( Loc.name( "FileHistory" ) ).
						toString( application ) );
	}

	@Override
	public Reply<FileHistory> metaFileHistory(
			String id,
			String field ) {

		return new EntityReply<>( Reply.unsupported() );
	}
}
