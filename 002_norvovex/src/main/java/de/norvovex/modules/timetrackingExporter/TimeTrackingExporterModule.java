/*
 * Turns changes to time tracking documents in the default datastore into export requests for a
 * registered TrackingListener, and records the listener's feedback on matching documents.
 * exportTimeTracking stamps the document Pending with a new transaction id and copies it into a
 * TimeTracking object. It can reshape that object with a BeanShell script, then hands it on by
 * action. The module is the listener's ReturnChannel: notify finds documents by transaction id and
 * writes the reported status and message.
 */
package de.norvovex.modules.timetrackingExporter;

import bsh.EvalError;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.pojo.PojoUtils;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import de.norvovex.api.timetracking.FeedbackStatus;
import de.norvovex.api.timetracking.Notification;
import de.norvovex.api.timetracking.ReturnChannel;
import de.norvovex.api.timetracking.TimeTracking;
import de.norvovex.api.timetracking.TrackingListener;
import de.norvovex.pmkernel.DocumentType;

import java.io.File;
import java.io.FileNotFoundException;

public class TimeTrackingExporterModule extends SimpleModule implements ReturnChannel {

	private static String templateName = DocumentType.TIME_TRACKING_DONE;

	public final static String MODULE_NAME = "TimeTrackingExporter";
	
	private static String STATUS_FIELD = "ExportStatus";

	private static String STATUS_MESSAGE_FIELD = "ExportStatusMessage";

	private static String STATUS_TA_ID_FIELD = "Transaction";

	TrackingListener trackingListener = null; 
	
	private String clientId; 
	
	/**
	 * A DatabaseTrackingListener is created and started only when the config document has a
	 * non-null ExportDatastore value, the same condition that listener requires. Otherwise no
	 * listener is registered and exports are skipped.
	 */
	public TimeTrackingExporterModule(Application application, DocumentBasedTimeTrackingExporterConfig config) {
		super(application, config);
		this.clientId = application.getClientId();
		if (config != null 
			&& config.getDocument().hasValue(DatabaseTrackingListener.EXPORT_DATASTORE_FIELD)
			&& !J.isNull(config.getDocument().getValue(DatabaseTrackingListener.EXPORT_DATASTORE_FIELD))) {
				register(new DatabaseTrackingListener(this.clientId, config.getDocument(), this));
			}
	}
	
	@Override
	public DocumentBasedTimeTrackingExporterConfig getConfig() {
		return (DocumentBasedTimeTrackingExporterConfig)super.getConfig();
	}
	
	public static SimpleFastIdGenerator taIdGenerator =
		new SimpleFastIdGenerator();
	
	/**
	 * Marking comes before the copy so the TimeTracking object can carry the new transaction id
	 * that feedback is later matched on. A null action leaves the document marked Pending with
	 * nothing sent, and a failed save is logged and stops the export.
	 */
	public void exportTimeTracking(Document document, Action action) {
		boolean export = true;
		if (!document.getType().equals(DocumentType.TIME_TRACKING) 
			|| !document.getDatastoreName().equals(application.getDefaultDatastore().getName()) 
			|| trackingListener == null)
			export = false; 
		if (export) {
			try  {
				mark (document, FeedbackStatus.Pending, taIdGenerator.newId());
				TimeTracking tt = createTimeTracking(document);
				if (action == Action.insert)
					trackingListener.insert(tt);
				else if (action == Action.update)
					trackingListener.update(tt);
				else if (action == Action.delete)	
					trackingListener.delete(tt);
			} catch (DatastoreException e) {
				application.log(e);
			} catch (ApplicationException e) {
				application.log(e);
			}
		}
	}
	
	/**
	 * Each value is written only if the document already has that field and the value is non-null,
	 * and the document is saved only when something was written. For example, a document without a
	 * Transaction field gets only its status updated.
	 */
	private void mark (Document document, FeedbackStatus status, String transactionId) throws DatastoreException, ApplicationException {
		boolean needSave = false;
		if (document.hasValue(STATUS_FIELD) && status != null) {
			document.setValue(STATUS_FIELD, new Value(status.toString())); 
			needSave = true;
		}
		if (document.hasValue(STATUS_TA_ID_FIELD) && transactionId != null) {
			document.setValue(STATUS_TA_ID_FIELD, new Value(transactionId));
			needSave = true;
		}
		if (needSave) {
			document.setNotifyOn(false);
			document.save(true);
			document.setNotifyOn(true);
		}
	}
	
	private TimeTracking createTimeTracking(Document ttDoc) throws DataNotFoundException {
		TimeTracking tt = new TimeTracking();
		PojoUtils.fromDocument(ttDoc, tt);
		String name = getConfig().getCustomization();
		// A customization such as "bshclass: adjust.bsh" runs scripts/adjust.bsh, resolved through
		// Fullname, with the document as context and the TimeTracking object as source. A missing
		// file or a script error is logged, and the object is returned as copied.
		if (ttDoc != null && name != null && name.startsWith("bshclass:")) {
			String fileName = J.after(name, "bshclass:").trim();
			fileName = Fullname.fullname("scripts/" + fileName);
			ContextParameters context = new ContextParameters(ttDoc);
			context.setSource(tt);
			try {
				BshUtils.runAsClass(new File(fileName), context);
			} catch (FileNotFoundException e) {
				application.log(e);
			} catch (EvalError e) {
				application.log(e);
			}
		}
		return tt;
	}

	/**
	 * Replaces any current listener and starts it with this module as its return channel.
	 */
	public void register(TrackingListener trackingListener) {
		if (trackingListener != null) {
			this.trackingListener = trackingListener;
			trackingListener.startUp(this);
		}
	}
	
	public void unregister(TrackingListener trackingListener) {
		// the listener calls back into unregister from shutDown, so detach it first
		if (trackingListener != null && this.trackingListener == trackingListener) {
			this.trackingListener = null;
			trackingListener.shutDown();
		}
	}
	
	/**
	 * Looks up documents of the done template whose Transaction equals the notification's id,
	 * using a fresh ComponentApplication. The message is set before mark, so it is stored only if
	 * mark saves the document.
	 */
	public void notify(Notification notification) {
		if (notification != null) {
			String ta = notification.getTransactionId();
			FeedbackStatus status = notification.getStatus();
			Query ttQuery = Query.create(false, templateName);
			ttQuery.add(Query.exp(STATUS_TA_ID_FIELD, "=", new Value(ta)));
			Application application = new ComponentApplication(clientId);
			CollectionDocument tts = application.perform(ttQuery);
			for (Document tt : tts) {
				tt.setValue(STATUS_MESSAGE_FIELD, new Value(notification.getMessage())); 
				try {
					mark (tt, status, ta);
				} catch (DatastoreException e) {
					application.log(e);
				} catch (ApplicationException e) {
					application.log(e);
				}
			}
		}
		
	}
}
