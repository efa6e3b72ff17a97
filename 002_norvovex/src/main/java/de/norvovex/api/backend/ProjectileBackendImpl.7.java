package de.norvovex.api.backend;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.access.ProjectileAccessLogic;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.infomarket.InfoMarketApiUtils;
import de.norvovex.api.infomarket.InfoNode;
import de.norvovex.api.infomarket.InfoNodeFilter;
import de.norvovex.api.infomarket.Keyword;
import de.norvovex.api.infomarket.KeywordFilter;
import de.norvovex.api.productmanagement.Comment;
import de.norvovex.api.productmanagement.CommentBean;
import de.norvovex.api.productmanagement.CommentFilter;
import de.norvovex.api.productmanagement.ModuleHead;
import de.norvovex.api.productmanagement.ModuleHeadBean;
import de.norvovex.api.productmanagement.ModuleHeadFilter;
import de.norvovex.api.productmanagement.ModuleVersion;
import de.norvovex.api.productmanagement.ModuleVersionBean;
import de.norvovex.api.productmanagement.ModuleVersionFilter;
import de.norvovex.api.productmanagement.Ticket;
import de.norvovex.api.productmanagement.TicketBean;
import de.norvovex.api.tracking.TrackingRestriction;
import de.norvovex.api.tracking.TrackingRestrictionBean;
import de.norvovex.api.tracking.TrackingRestrictionFilter;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.util.RestrictionInterval;
import de.norvovex.views.comments.CommentView;
import de.norvovex.workflow.workflows.TimetrackingConfirmation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * Maps the REST operations for tickets, comments, module data, tracking restrictions, keywords and
 * info nodes onto Projectile documents, the datastore and the info market client, turning each
 * result or failure into a Reply.
 */
public class ProjectileBackendImpl implements ProjectileBackend {

	private Projectile projectile;

/**
 * Tickets are created, read, updated and deleted through the shared generic helpers, keyed by the
 * document type name "Ticket".
 */
@SuppressWarnings("unchecked")
	@Override
	public EntityReply<Ticket> createTicket(final Ticket entity) {
		return createAndSave("Ticket", entity, Ticket.class, new TicketBean(), new TicketBean(), true);
	}

	@Override
	public EntityReply<Ticket> getTicket(String id, List<String> bsmExtraFields) {
		return read("Ticket", id, new TicketBean(), Ticket.class, bsmExtraFields);
	}

	@Override
	public EntityReply<Ticket> updateTicket(String id, Ticket entity) {
		return updateAndSave("Ticket", id, entity, Ticket.class, new TicketBean(), new TicketBean());
	}

	@Override
	public Reply<?> deleteTicket(String id) {
		return delete("Ticket", id);
	}

	@Override
	public Reply<?> metaTicket(String id, String field) {
		return meta("Ticket", id, field, new TicketBean());
	}

	@Override
	public Reply<?> localTicket(String id, String field) {
		return local("Ticket", id, field, new TicketBean());
	}

	/**
	 * Lists comments, optionally narrowed by ticket, type, title or text. Each returned id is
	 * built as "<number>|<ticket id>" so that it can be passed back to getComment, updateComment
	 * or deleteComment.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Reply<Comment> listComments(CommentFilter filter,
			List<String> bsmExtraFields) {

		Reply<Comment> result = new Reply<Comment>(Comment.class, filter.getMaxEntryCount());

		Query query = Query.create(true, "Comment");
		SQLDatastore.loadAll(query);

		// With a ticket id, only comments linked to exactly that ticket match. Without one, the
		// prefix match keeps only comments whose link value points at a Default Ticket document.
		// Comments attached to other document types are never listed here.
		if (J.notNull(filter.getTicketId())) {
			query.add(Query.exp("Document", Comparator.Type.Equal,
					new Value(
						new DocumentLink("Default", "Ticket",
							new Value(filter.getTicketId())))));
		} else {
			query.add(Query.exp("Document", Comparator.Type.StartsWith,
					new Value("^.|Default|Ticket|")));
		}

		if (J.notNull(filter.getType())) {
			query.add(Query.exp("Type", Comparator.Type.Equal, new Value(filter.getType())));
		}

		if (J.notNull(filter.getTitle())) {
			query.add(Query.exp("Title", Comparator.Type.ContainsText,
					new Value(filter.getTitle())));
		}

		// The search text matches if any of the ten fields contains it, so the expressions are
		// OR-ed rather than added one by one, which would require all ten to match.
		if (J.notNull(filter.getText())) {
			// the comment text is spread over the fields Text1 to Text10
			List<QueryExpression> expressions = new ArrayList<QueryExpression>();
			for (int i = 1; i <= 10; i++) {
				expressions.add(Query.exp("Text" + i,
						Comparator.Type.ContainsText, new Value(filter.getText())));
			}
			query.add(Query.or(expressions));
		}

		Application application = projectile.getApplication();
		
		for (Document document : application.perform(query)) {
			CommentBean entity = new CommentBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
			entity.fromDocument(document, bsmExtraFields, accessControl);
			DocumentLink link = document.documentLinkValue("Document");
			// A comment without a ticket link still gets an id, ending in an empty ticket part,
			// for example "5|". createCommentLink then treats it as a plain single-key link.
			String ticketId = link == null ? "" : link.getKey(0);
			entity.setId(entity.getNumber() + "|" + ticketId);

			// The text fields are rejoined, so callers see one text and never the separate parts.
			entity.setText(CommentView.concatenateTexts(document));
			result.add(entity);
		}

		return result;
	}

	
	
	
	/**
	 * Creates a comment on an existing ticket. A non-empty type is used as the new ticket status.
	 * The ticket is updated and saved before the comment is inserted, so a failure on insert
	 * leaves the status change in place.
	 */
	@Override
	public EntityReply<Comment> createComment(Comment entity) {
		Application application = projectile.getApplication();
		
		Document document = null;
		
		try {
			document = createAndCopy(application, "Default", "Comment", entity, Comment.class, new CommentBean(), false, null, null);
		}
		catch(IllegalAccessException ex) {
			return new EntityReply<Comment>(ex, application);
		}
		catch (InvocationTargetException ex) {
			return new EntityReply<Comment>(ex, application);
		}
		
		Ticket ticket = null;
		
		
		// The ticket must exist before anything is stored. An unknown ticket returns that reply
		// and the comment document is never inserted.
		EntityReply<Ticket> ticketReply = getTicket(entity.getTicket(), null);
		
		if (ticketReply.getEntity() == null) {
			return new EntityReply<Comment>(ticketReply);
		}
		else {
			ticket = ticketReply.getEntity();
		}
		
		// relation to ticket. contains ticket number:
		document.setValue("Document", new DocumentLink("Default", "Ticket", new Value(ticket.getId())));
		
		// The incoming text is spread over the Text fields. This mirrors concatenateTexts in the
		// read paths.
		CommentView.splitTexts(entity.getText(), document);

		if (J.notEmpty(entity.getType())) {

			try {
				Document ticketDocument = update(application, "Ticket", ticket.getId(), new TicketBean(), Ticket.class, new TicketBean());
							
				// A null list of available values means the status is not checked. Otherwise a
				// type that is not in the list is rejected before the ticket is touched.
				ValueList allowedStates = ticketDocument.getField("Status").getAvailableValues(application);
				
				if (J.notNull(allowedStates)) {
					if (!allowedStates.contains(new Value(entity.getType()))) {
						return new EntityReply<Comment>(StatusCode.VALIDITY_ERROR, Phrase.notAllowed(
								Loc.name("Status").append(entity.getType())).toString(application));
					}
				}
				
				ticketDocument.setValue("Status", entity.getType());
				EntityReply<Ticket> updateTicket = save(application, ticketDocument, ticket, Ticket.class, new TicketBean(), new TicketBean());
				if (updateTicket.isError()) {
					return new EntityReply<Comment>(updateTicket);
				}
			} catch (DataNotFoundException ex) {
				return new EntityReply<Comment>(Reply.notFound("Ticket: " + ticket.getId()));
			} catch (Exception ex) {
				
				return new EntityReply<Comment>(ex, application);			
			}
		}
		
		/* insert comment to db: */
				
		EntityReply<Comment> reply = insert(application, document, entity, Comment.class, new CommentBean(), new CommentBean());
		// The reply id follows the same "<number>|<ticket id>" form used by listComments and
		// getComment.
		if (reply.getSize() > 0) {
			Comment newComment = reply.get(0);
			if (newComment != null) {
				newComment.setId(newComment.getNumber() + "|" + newComment.getTicket());
			}
		}
				
		return reply;
	}

	/**
	 * Accepts either the composite id "<number>|<ticket id>" or a single key, via
	 * createCommentLink.
	 */
	@Override
	public EntityReply<Comment> getComment(String id, List<String> bsmExtraFields) {
		DocumentLink link = createCommentLink(id);

		try {
			Document document = projectile.getApplication().getDocument(link);
			CommentBean entityBean = new CommentBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
			entityBean.fromDocument(document, bsmExtraFields, accessControl);
			DocumentLink ticketLink = document.documentLinkValue("Document");
			String ticketId = ticketLink == null ? "" : ticketLink.getKey(0);
			entityBean.setId(entityBean.getNumber() + "|" + ticketId);
			entityBean.setText(CommentView.concatenateTexts(document));

			return new EntityReply<Comment>(Comment.class, entityBean);
		} catch (DataNotFoundException ex) {
			return new EntityReply<Comment>(Reply.notFound("Comment: " + id));
		} catch (Exception ex) {
			return new EntityReply<Comment>(ex, projectile.getApplication());
		}
	}

	// comment ids have the form "<number>|<ticket id>"
	private DocumentLink createCommentLink(String id) {
		String[] ids = id.split("\\|");
		if (ids.length != 2) {
			return new DocumentLink("Default", "Comment", new Value(id));
		} else {
			return new DocumentLink("Default", "Comment", new Value[] { new Value(
					new DocumentLink("Default", "Ticket", new Value(ids[1]))),
					new Value(ids[0]) });
		}
	}

	/**
	 * Updates a comment's text only. A ticket or type in the request is rejected, because a
	 * comment cannot move to another ticket and a status change needs a new comment. Both checks
	 * run before insert, the step that writes the document.
	 */
	@Override
	public EntityReply<Comment> updateComment(String id, Comment entity) {
		Application application = projectile.getApplication();

		Document document = null;

		try {
			document = update(application, createCommentLink(id), entity,
					Comment.class, new CommentBean());
		} catch (IllegalAccessException ex) {
			return new EntityReply<Comment>(ex, application);
		} catch (InvocationTargetException ex) {
			return new EntityReply<Comment>(ex, application);
		} catch (DataNotFoundException ex) {
			return Reply.notFound("Comment: " + id);
		} catch (AccessException ex) {
			return new EntityReply<Comment>(StatusCode.ACCESS_DENIED, ex.toString(application));
		}
		
		// An empty ticket value counts as "not given", so clients may send the field blank.
		if (J.notEmpty(entity.getTicket())) {
			return new EntityReply<Comment>(StatusCode.VALIDITY_ERROR,
					Phrase.notAllowed(Phrase.change(Loc.name("Ticket"))).
					toString(application));
		}
		
		if (J.notEmpty(entity.getType())) {
			return new EntityReply<Comment>(StatusCode.VALIDITY_ERROR,
					application.getCaption("ProductManagement", "Create new ticket to change ticket state"));
		}
		
		CommentView.splitTexts(entity.getText(), document);

		return insert(application, document, entity, Comment.class, new CommentBean(), new CommentBean());
	}

	@Override
	public Reply<?> deleteComment(String id) {
		return delete(createCommentLink(id));
	}

	@Override
	public Reply<?> metaComment(String id, String field) {
		return meta(createCommentLink(id), field, new CommentBean());
	}

	@Override
	public Reply<?> localComment(String id, String field) {
		return local(createCommentLink(id), field, new CommentBean());
	}

	/**
	 * No filter fields except the entry count are applied, so every ModuleVersion the query
	 * returns is listed.
	 */
	@Override
	public Reply<ModuleVersion> listModuleVersions(ModuleVersionFilter filter,
			List<String> bsmExtraFields) {
		Query query = Query.create(true, "ModuleVersion");

		Reply<ModuleVersion> result = new Reply<ModuleVersion>(
				ModuleVersion.class, filter.getMaxEntryCount());

		Application application = projectile.getApplication();
		
		for (Document document : application.perform(query)) {
			ModuleVersionBean bean = new ModuleVersionBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
			bean.fromDocument(document, bsmExtraFields, accessControl);
			result.add(bean);
		}

		return result;
	}

	@Override
	public EntityReply<ModuleVersion> getModuleVersion(String id,
			List<String> bsmExtraFields) {
		return read("ModuleVersion", id, new ModuleVersionBean(), 
				ModuleVersion.class, bsmExtraFields);
	}

	@Override
	public Reply<?> metaModuleVersion(String id, String field) {
		return meta("ModuleVersion", id, field, new ModuleVersionBean());
	}

	@Override
	public Reply<?> localModuleVersion(String id, String field) {
		return local("ModuleVersion", id, field, new ModuleVersionBean());
	}

	@Override
	public Reply<ModuleHead> listModuleHeads(ModuleHeadFilter filter,
			List<String> bsmExtraFields) {
		Query query = Query.create(true, "ModuleHead");
		
		// A null name lists all module heads. Otherwise the name only has to be contained in the
		// module head name.
		if (J.notNull(filter.getName())) {
			query.add(Query.exp("Name", Comparator.Type.ContainsText, new Value(filter.getName())));
		}

		Reply<ModuleHead> result = new Reply<ModuleHead>(
				ModuleHead.class, filter.getMaxEntryCount());

		Application application = projectile.getApplication();
		
		for (Document document : application.perform(query)) {
			ModuleHeadBean bean = new ModuleHeadBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
			bean.fromDocument(document, bsmExtraFields, accessControl);
			result.add(bean);
		}

		return result;
	}

	@Override
	public EntityReply<ModuleHead> getModuleHead(String id,
			List<String> bsmExtraFields) {
		return read("ModuleHead", id, new ModuleHeadBean(), 
				ModuleHead.class, bsmExtraFields);
	}

	@Override
	public Reply<?> metaModuleHead(String id, String field) {
		return meta("ModuleHead", id, field, new ModuleHeadBean());
	}

	@Override
	public Reply<?> localModuleHead(String id, String field) {
		return local("ModuleHead", id, field, new ModuleHeadBean());
	}
	

	/**
	 * Returns at most one entry: the restriction date stored on the selected employee. With
	 * neither showMine nor an employee id, the result is empty.
	 */
	@Override
	public Reply<TrackingRestriction> listTrackingRestrictions(
			TrackingRestrictionFilter filter, List<String> bsmExtraFields) {
		
		Reply<TrackingRestriction> result = new Reply<TrackingRestriction>(
				TrackingRestriction.class, filter.getMaxEntryCount());
		
		Document employee = null;
		
		Application application = projectile.getApplication();
		
		boolean showMine = filter.getShowMine();
		
		// use one flag only:
		if (!showMine && J.notNull(filter.getEmployeeId())) {
			showMine = projectile.getUser().stringValue("Employee").equals(filter.getEmployeeId());
		}
		
		if (showMine) {
			employee = projectile.getUser();
			try {
				// The user document is reloaded so that a restriction date changed since login is
				// read fresh.
				employee.reload();
			} catch (DatastoreException ex) {
				return new EntityReply<TrackingRestriction>(StatusCode.SYSTEM_ERROR, ex.toString(application));
			}
		}
		else if (J.notNull(filter.getEmployeeId())) {
			try {
				employee = application.getDocument(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())));
				// Reading another employee's restriction requires tracking access to that
				// employee.
				if (!ProjectileAccessLogic.hasTrackingAccess(application, employee)) {
			        return new EntityReply<TrackingRestriction>(StatusCode.ACCESS_DENIED, "No access to read tracking restriction of employee '" + filter.getEmployeeId() + "'");
				}
			}
			catch (DataNotFoundException ex) {
				return new EntityReply<TrackingRestriction>(Reply.notFound("Employee " + filter.getEmployeeId()));
			}
			catch (AccessException ex) {
				return new EntityReply<TrackingRestriction>(StatusCode.ACCESS_DENIED, ex.toString(application));
			} 
		}
		
		if (employee != null) {
			// only one document may be relevant!
			TrackingRestrictionBean bean = new TrackingRestrictionBean();
			bean.setEmployee(employee.stringValue("Employee"));
			bean.setDate(new PureDate(employee.dateValue("TrackingRestriction")));
			
			result.add(bean);
		}
		
		return result;
	}

	/**
	 * Applies a restriction up to the given date, either for the caller (no employee, or the
	 * caller's own employee) or for another employee the caller has tracking access to. The date
	 * is required.
	 */
	@Override
	public Reply<TrackingRestriction> createTrackingRestriction(
			TrackingRestriction trackingRestriction) {
		
		Application application = projectile.getApplication();
		Document employee = null;
		User user = null;
		
		if (J.isNull(trackingRestriction.getDate())) {
			return new Reply<TrackingRestriction>(StatusCode.INVALID_PARAMETERS, Phrase.mustNotBeEmpty("'date'").toString(application));
		}
		
		Reply<TrackingRestriction> reply = new Reply<TrackingRestriction>(TrackingRestriction.class, -1);
		
		boolean createMine = J.isNull(trackingRestriction.getEmployee()) || projectile.getUser().stringValue("Employee").equals(
						trackingRestriction.getEmployee());
		if(!createMine) {
			try {
				
				DocumentLink link = new DocumentLink("Default", "Employee", new Value(trackingRestriction.getEmployee()));
				employee = application.getDocument(link);
				if (!ProjectileAccessLogic.hasTrackingAccess(application, employee)) {
				        return new EntityReply<TrackingRestriction>(StatusCode.ACCESS_DENIED, 
				        		"No access to create tracking restriction for employee '" + trackingRestriction.getEmployee() + "'");
				}
				
				// The directory user is only resolved for another employee. On the own-user path,
				// user stays null when passed to RestrictionInterval.perform.
				DirectoryService directoryService = (DirectoryService) application.getComponentOfType(DirectoryService.class);
				user = directoryService.getUser(application.getClientId(), employee);

			}
			catch (DataNotFoundException ex) {
				return new EntityReply<TrackingRestriction>(Reply.notFound("Employee " + trackingRestriction.getEmployee()));
			}
			catch (AccessException ex) {
				return new EntityReply<TrackingRestriction>(StatusCode.ACCESS_DENIED, ex.toString(application));
			}
		}
		else {
			employee = projectile.getUser();
			try {
				employee.reload();
			} catch (DatastoreException ex) {
				return new EntityReply<TrackingRestriction>(StatusCode.SYSTEM_ERROR, ex.toString(application));
			}
		}
		
		// The interval starts at midnight of the employee's last restriction and runs to the
		// requested date.
		DateTime start = TimetrackingConfirmation.getLastTrackingRestriction(employee);
		start.setMidnight(true);

		DateTime end = new DateTime(trackingRestriction.getDate());
		
		RestrictionInterval ri = new RestrictionInterval();
		ri.perform(user, application, start, end);
				
		// The returned reply carries no entities. Success is signalled only by the absence of an
		// error status.
		return reply;
	}

	@Override
	public com.cyteto.v20.locale.Translator getTranslator() {
		return projectile.getApplication();
	}

	
	@Override
	public Reply<Keyword> listKeywords(KeywordFilter filter,
			List<String> bsmExtraFields) {
		
		Application application = projectile.getApplication();
		
		InfoMarketClient client = InfoMarketClient.getInstance(application);
		
		Reply<Keyword> result = new Reply<Keyword>(Keyword.class, filter.getMaxEntryCount());
		
		// Entries are added in the iteration order of the sorted set returned by the client.
		SortedSet<KeyWord> found = client.findByContent(filter.getSearchText(), filter.getSearchTarget(), filter.getSearchMode());
		for (KeyWord keyWord : found) {
			Keyword keyword = new Keyword();
			
			keyword.setId(keyWord.getId());
			keyword.setKeyword(keyWord.getKeyWord());
			keyword.setLastModified(keyWord.getLastModifiedTime());
			keyword.setTimeCreated(keyWord.getTimeCreated());
			keyword.setVisitCount(keyWord.getVisitCount());
			keyword.setStars(keyWord.getStars());
			
			result.add(keyword);
		}
		
		return result;
	}

	@Override
	public EntityReply<Keyword> getKeyword(String id, List<String> bsmExtraFields) {
		
		Application application = projectile.getApplication();
		InfoMarketClient client = InfoMarketClient.getInstance(application);
		com.cyteto.v20.infomarket.Visitable visitable = client.loadById(id);
		
		// Ids that resolve to another kind of info market object are reported as not found, just
		// like unknown ids.
		if (visitable == null || !(visitable instanceof KeyWord)) {
			return new EntityReply<Keyword>(Reply.notFound("Keyword: " + id));
		}
		else {
			KeyWord keyWord = (KeyWord) visitable;
			
			Keyword keyword = new Keyword();
			
			keyword.setId(keyWord.getId());
			keyword.setKeyword(keyWord.getKeyWord());
			keyword.setLastModified(keyWord.getLastModifiedTime());
			keyword.setTimeCreated(keyWord.getTimeCreated());
			keyword.setVisitCount(keyWord.getVisitCount());
			keyword.setStars(keyWord.getStars());
			
			return new EntityReply<Keyword>(Keyword.class, keyword);
		}
	}

	@Override
	public Reply<?> metaKeyword(String id, String field) {
		return new EntityReply<InfoNode>(Reply.unsupported());
	}

	@Override
	public Reply<?> localKeyword(String id, String field) {
		return new EntityReply<InfoNode>(Reply.unsupported());
	}


	/**
	 * A keyword takes precedence over a category. With a keyword, its info nodes are filtered by
	 * category here. With only a category, the client search applies the entry count and sorting.
	 * With neither, the result is "not found" and the message shows a null keyword.
	 */
	@Override
	public Reply<InfoNode> listInfoNodes(InfoNodeFilter filter,
			List<String> bsmExtraFields) {

		Application application = projectile.getApplication();

		InfoMarketClient client = InfoMarketClient.getInstance(application);
		DirectoryService directoryService = Directories.getInstance(application);
		AccessManager accessManager = AccessManager.getInstance();
		String clientId = application.getClientId();
		
		String keyWordId = filter.getKeyword();
		
		Reply<InfoNode> result = new Reply<InfoNode>(InfoNode.class,
				filter.getMaxEntryCount());

		String category = filter.getCategory();
		
		if (J.notNull(keyWordId)) {
			com.cyteto.v20.infomarket.Visitable visitable = client.loadById(filter.getKeyword());
			
			if (visitable == null || !(visitable instanceof com.cyteto.v20.infomarket.KeyWord)) {
				return new EntityReply<InfoNode>(Reply.notFound("Keyword: " + keyWordId));
			}
			
			com.cyteto.v20.infomarket.KeyWord keyWord = (com.cyteto.v20.infomarket.KeyWord) visitable;
			
			for (com.cyteto.v20.infomarket.InfoNode infoNode : keyWord.getInfoNodes(true)) {
				// A null category accepts every info node of the keyword.
				if (J.isNull(category) || J.equal(category, infoNode.getCategory())) {
					result.add(InfoMarketApiUtils.createInfoNode(
							infoNode, application, directoryService, accessManager, 
							clientId, false));
				}
			}
		} else if (J.notEmpty(category)) {
			for (com.cyteto.v20.infomarket.InfoNode infoNode : client.findInfoNodes(category,
					filter.getMaxEntryCount(), filter.getSorting())) {
				result.add(InfoMarketApiUtils.createInfoNode(
						infoNode, application, directoryService, accessManager, 
						clientId, false));
			}
			
		}
		else {
			return new EntityReply<InfoNode>(Reply.notFound("Keyword: " + keyWordId));
		}

		return result;
	}

	@Override
	public EntityReply<InfoNode> getInfoNode(String id,
			List<String> bsmExtraFields) {
		
		Application application = projectile.getApplication();

		InfoMarketClient client = InfoMarketClient.getInstance(application);
		DirectoryService directoryService = Directories.getInstance(application);
		AccessManager accessManager = AccessManager.getInstance();
		String clientId = application.getClientId();
		
		try {
			// The last argument is true here but false in the list paths. The single read builds
			// the node with that flag set.
			com.cyteto.v20.infomarket.InfoNode infonode = client.loadInfoNode(id);
			InfoNode entity = InfoMarketApiUtils.createInfoNode(
					infonode, application, directoryService, accessManager, 
					clientId, true);
			return new EntityReply<InfoNode>(InfoNode.class, entity);
		} catch (DataNotFoundException ex) {
			return new EntityReply<InfoNode>(Reply.notFound("InfoNode: " + id));
		} catch (Exception ex) {
			return new EntityReply<InfoNode>(ex, projectile.getApplication());
		}
	}

	@Override
	public Reply<?> metaInfoNode(String id, String field) {
		return new EntityReply<InfoNode>(Reply.unsupported());
	}

	@Override
	public Reply<?> localInfoNode(String id, String field) {
		return new EntityReply<InfoNode>(Reply.unsupported());
	}
	
}
