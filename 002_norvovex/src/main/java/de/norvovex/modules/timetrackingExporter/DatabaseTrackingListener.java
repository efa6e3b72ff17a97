/*
 * Stores each time tracking change as a new export record in a configured datastore and reports
 * outcomes back over a ReturnChannel. Each save immediately yields a Pending or TechnicalError
 * notification. A Timer started by startUp polls for records whose status has been set to Ok,
 * LogicalError or TechnicalError. It forwards that status with the record's transaction id and
 * message, then marks the record Completed or CompletedWithErrors.
 */
package de.norvovex.modules.timetrackingExporter;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.pojo.PojoUtils;

import de.norvovex.api.timetracking.ExportStatus;
import de.norvovex.api.timetracking.FeedbackStatus;
import de.norvovex.api.timetracking.Notification;
import de.norvovex.api.timetracking.ReturnChannel;
import de.norvovex.api.timetracking.TimeTracking;
import de.norvovex.api.timetracking.TrackingListener;
import de.norvovex.pmkernel.DocumentType;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DatabaseTrackingListener implements TrackingListener {
	
	private static String STATUS_TA_ID_FIELD = "Transaction";
	
	private static String STATUS_FIELD = "ExportStatus";
	
	private static String STATUS_MESSAGE_FIELD = "ExportStatusMessage";
	
	private String datastoreName = "Export";
	
	private String NOTIFICATION_PERIOD = "NotificationPeriod";
	
	static String EXPORT_DATASTORE_FIELD = "ExportDatastore";

	private final static String EXPORT_ACTION = "ExportAction";
	
	private int DEFAULT_NOTIFICATION_PERIOD = 60000;
	
	private String templateName = DocumentType.TIME_TRACKING_FOR_EXPORT;
	
	private Application application; 
	
	private Document config; 
	
	Timer timer = null; //timer with notificator task 
	
	private ReturnChannel feedback = null; 
	
	private String clientId;

	/**
	 * Rejects a null config or channel, but clientId is not checked here. initialize then throws a
	 * RuntimeException if the config lacks a non-null ExportDatastore value.
	 */
	DatabaseTrackingListener(String clientId, Document config, ReturnChannel feedback) {
		if (config == null || feedback == null)
			throw new IllegalArgumentException("null arguments");
		this.clientId = clientId;
		this.config = config;
		this.feedback = feedback;
		this.application = new ComponentApplication(clientId);
		initialize();
	}
	
	private void initialize() {
		String dsName = getExportDatastoreName();
		if (dsName != null)
			datastoreName = dsName;
		else 
			throw new RuntimeException ("no datastore name specified");
	}
	
	/**
	 * A null channel makes this a no-op. Otherwise the first poll runs at once (delay 0) and then
	 * repeats every getNotificationPeriod() milliseconds on the Timer's background thread.
	 */
	public synchronized void startUp(ReturnChannel feedback) {
		if (feedback != null) {
			this.feedback = feedback;
			if (timer == null)
				timer = new Timer();
			timer.schedule(new Notificator(), 0, getNotificationPeriod());
		}
	}
		
	/**
	 * Stops polling and detaches from the channel. When TimeTrackingExporterModule.unregister
	 * starts this, the module has already cleared its reference, so the nested unregister call
	 * does nothing.
	 */
	public synchronized void shutDown() {
		if (feedback != null) {
			if (timer != null)
				timer.cancel();
			feedback.unregister(this);
		}
	}
	
	public void insert(TimeTracking timeTracking) {
		saveTimeTracking(timeTracking, Action.insert);
	}

	public void update(TimeTracking timeTracking) {
		saveTimeTracking(timeTracking, Action.update);
	}

	public void delete(TimeTracking timeTracking) {
		saveTimeTracking(timeTracking, Action.delete);
	}
	
	
	/**
	 * Every change, a delete included, becomes a new record rather than an edit of an earlier one.
	 * The finally block sends the notification on every path: Pending after a successful save, or
	 * TechnicalError with the exception message when saving fails, even though the catch blocks
	 * return.
	 */
	private void saveTimeTracking(TimeTracking timeTracking, Action action)  {
		Document ttDoc = createTTDoc(timeTracking);
		ttDoc.setValue(EXPORT_ACTION, new Value(action.toString()));
		mark (ttDoc, ExportStatus.Export);
		Notification notification = new Notification(timeTracking.getTransaction());
		try {
			ttDoc.save(true);
			notification.setStatus(FeedbackStatus.Pending);
		} catch (DatastoreException e) {
			notification.setStatus(FeedbackStatus.TechnicalError);
			notification.setMessage(e.getLocalizedMessage());
			application.log(e);
			return;
		} catch (ApplicationException e) {
			notification.setStatus(FeedbackStatus.TechnicalError);
			notification.setMessage(e.getLocalizedMessage());
			application.log(e);
			return;
		} finally {
			feedback.notify(notification);
		}
	}
	
	private Document createTTDoc(TimeTracking timeTracking) {
		Datastore datastore = application.getDatastore(datastoreName);
		Document ttDoc = application.create(datastore, templateName);
		PojoUtils.fromPojo(timeTracking, ttDoc, false);
		return ttDoc; 
	}
	
	/**
	 * Does nothing until the server has started, and uses its own ComponentApplication on the
	 * Timer thread. The stored status must be a FeedbackStatus constant name, or valueOf throws
	 * and Notificator logs it, which ends that pass.
	 */
	public void notificationService() {
		if (!Server.hasStarted()) return;
		Query q = Query.create(false, templateName);
		q.setDatastore(datastoreName);
		List<Value> list = Arrays.asList (new Value[] {
			new Value (ExportStatus.Ok),
			new Value (ExportStatus.LogicalError),
			new Value (ExportStatus.TechnicalError)
		});
		q.add(new QueryExpression(false, QueryExpression.creatreQueryArray(STATUS_FIELD, (byte) 0, list)));
		Application application = new ComponentApplication(clientId);
		CollectionDocument ttDocs = application.perform(q);
		for (Document ttDoc : ttDocs) {
			FeedbackStatus status = FeedbackStatus.valueOf(ttDoc.stringValue(STATUS_FIELD));
			Notification notification = new Notification(ttDoc.stringValue(STATUS_TA_ID_FIELD));
			notification.setStatus(status);
			notification.setMessage(ttDoc.stringValue(STATUS_MESSAGE_FIELD));
			feedback.notify(notification);
			// The new status takes the record out of the query's status set, so each record is
			// reported once. If the save fails, it is only logged, and the record is reported
			// again on the next poll.
			if (status.equals(FeedbackStatus.Ok))
				mark(ttDoc, ExportStatus.Completed);
			else 
				mark(ttDoc, ExportStatus.CompletedWithErrors);
			try {
				ttDoc.save(true);
			} catch (DatastoreException e) {
				application.log(e);
			} catch (ApplicationException e) {
				application.log(e);
			}		
		}
		application.log("notification service completed");
	}

	/**
	 * Catches runtime exceptions so that one failing pass is logged instead of killing the Timer
	 * thread, which would cancel all later polls.
	 */
	private class Notificator extends TimerTask {

		@Override
		public void run() {
			try {
				notificationService();
			} catch (RuntimeException e) {
				application.log(e);
			}
		}
		
	};
	
	private void mark(Document ttDoc, ExportStatus status) {
		String statusString = null;
		if (status != null)
			statusString = status.toString();
		ttDoc.setValue(STATUS_FIELD, new Value(statusString)); 
	}
	
	/**
	 * Reads NotificationPeriod from the config on each call; an absent or null value gives 60000.
	 */
	public int getNotificationPeriod() {
		int result = DEFAULT_NOTIFICATION_PERIOD;
		if (config.hasValue(NOTIFICATION_PERIOD) && !J.isNull(config.getValue(NOTIFICATION_PERIOD)))
			result = config.intValue(NOTIFICATION_PERIOD);
		return result;
	}
	
	public String getExportDatastoreName() {
		String result = null;
		if (config.hasValue(EXPORT_DATASTORE_FIELD) && !J.isNull(config.getValue(EXPORT_DATASTORE_FIELD)))
			result = config.stringValue(EXPORT_DATASTORE_FIELD);
		return result;
	}

}
