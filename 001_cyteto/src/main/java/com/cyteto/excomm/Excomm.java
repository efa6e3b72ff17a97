/*
 * Keeps one ExchangeServiceFactory and one ModuleStatus per configured module, plus a task queue
 * that both threads share. On each tick, call rebuilds every module's status and, for reachable
 * modules, queues one application-side and one Exchange-side task per verified account. perform
 * runs on the worker thread. For each task it builds new REST and Exchange managers and wraps them
 * in an ExcommBackend and a SyncEngine. It then syncs either a whole account or one item by id. A
 * failure of one item becomes an ERROR message and a NONE result, and the task goes on. Any other
 * exception ends the task.
 */
package com.cyteto.excomm;

import com.cyteto.excomm.config.Config;
import com.cyteto.excomm.config.ModuleConfig;
import com.cyteto.excomm.service.ExchangeServiceFactory;
import com.cyteto.excomm.status.ExchangeStatus;
import com.cyteto.excomm.status.ModuleStatus;
import com.cyteto.excomm.sync.ExcommBackend;
import com.cyteto.excomm.sync.exchange.AccountManager;
import com.cyteto.excomm.sync.exchange.AppointmentManager;
import com.cyteto.excomm.sync.exchange.ExchangeAppointmentBackend;
import com.cyteto.excomm.sync.exchange.ExchangeAppointmentItem;
import com.cyteto.excomm.sync.exchange.ExchangeUtils;
import com.cyteto.excomm.sync.projectile.CalendarItem;
import com.cyteto.excomm.sync.projectile.EmailManager;
import com.cyteto.excomm.sync.projectile.ProjectileRestBackend;
import com.cyteto.excomm.utils.ExcommUtils;
import com.cyteto.excomm.worker.CronCallback;
import com.cyteto.excomm.worker.Task;
import com.cyteto.excomm.worker.TaskPerformer;
import com.cyteto.excomm.worker.TaskQueue;
import com.cyteto.excomm.worker.TaskStatus;
import com.cyteto.excomm.worker.TaskType;
import com.cyteto.excomm.worker.Worker;
import com.cyteto.syncengine.GSyncMessage;
import com.cyteto.syncengine.MessageType;
import com.cyteto.syncengine.SyncAction;
import com.cyteto.syncengine.SyncEngine;
import com.cyteto.syncengine.SyncOptions;
import com.cyteto.syncengine.SyncResult;

import de.norvovex.api.team.CalendarEntry;
import de.norvovex.restclient.RestClient;
import de.norvovex.restclient.hr.EmployeeManager;
import de.norvovex.restclient.sync.SyncInfoManager;
import de.norvovex.restclient.team.CalendarEntryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.service.item.Appointment;

/**
 * The sync service: a timer queues the scheduled syncs (cron task "sync") of every account of every
 * module whose Exchange server answers, and a worker performs them with the sync engine, the
 * application's calendar (REST API) being WEST and the Exchange calendar EAST.
 */
public class Excomm implements TaskPerformer, CronCallback {

	/**
	 * The cron task name; call returns at once for any other name.
	 */
	public static final String SYNC = "sync";

	private static final Logger LOG = Logger.getLogger("com.cyteto.excomm");

	/**
	 * Set by getInstance; stop clears it only when it still refers to the stopped object, so an
	 * older instance cannot clear a newer one.
	 */
	private static Excomm instance;

	private Config config;
	private RestClient restClient;
	/**
	 * Built once per module in the constructor and shared by every task of that module;
	 * AccountManager creates separate factories of its own.
	 */
	private Map<String, ExchangeServiceFactory> factories = new HashMap<String, ExchangeServiceFactory>();
	/**
	 * Keeps the configured module order. call replaces each entry with a new object only after its
	 * connection test has filled it, and replacing an existing key leaves its position unchanged.
	 */
	private Map<String, ModuleStatus> status = new LinkedHashMap<String, ModuleStatus>();
	/**
	 * Filled by call on the timer thread and drained by the worker; getQueue also hands it out.
	 */
	private TaskQueue queue = new TaskQueue();
	private Worker worker;
	private Timer timer;


	/**
	 * Every module starts as UNKNOWN until the first call. Nothing runs until start is called.
	 */
	public Excomm( Config config ) {
		this.config = config;
		this.restClient = new RestClient(config.getProjectileUrl(), config.getProjectileUser(),
			config.getProjectilePassword());
		for (ModuleConfig module : config.getModules()) {
			factories.put(module.getName(), new ExchangeServiceFactory(module.getExchange()));
			status.put(module.getName(), new ModuleStatus(module.getName()));
		}
	}


	/**
	 * The running service, started with the settings of Config.load() on first use.
	 */
	public static synchronized Excomm getInstance() {
		// The method is static synchronized, so concurrent first callers share one instance, and
		// start runs while the lock is held.
		if (instance == null) {
			instance = new Excomm(Config.load());
			instance.start();
		}
		return instance;
	}


	public void start() {
		worker = new Worker(queue, this);
		worker.start();
		// The second argument makes the timer thread a daemon, so it does not keep the JVM alive.
		timer = new Timer("excomm.timer", true);
		// The first run comes after 1000 ms, then one every getInterval ms; with the default of
		// 300 that is every 300000 ms. Timer.schedule measures each delay from the previous run's
		// actual start.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				call(SYNC);
			}
		}, 1000, config.getInterval());
		LOG.info("Excomm started with modules " + status.keySet());
	}


	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
		if (worker != null) {
			worker.stop();
		}
		// Drops tasks that were queued but not yet taken.
		queue.clear();
		// This is the same monitor as the static synchronized getInstance.
		synchronized (Excomm.class) {
			if (instance == this) {
				instance = null;
			}
		}
		LOG.info("Excomm stopped");
	}


	/**
	 * Tests each module's Exchange connection and queues the syncs of its accounts when it answers.
	 */
	@Override
	public void call( String crontask ) {
		if (!SYNC.equals(crontask)) {
			return;
		}
		// A new AccountManager per run means account existence is checked again at every interval
		// and cached only within this run.
		AccountManager accountManager = new AccountManager(config);
		for (ModuleConfig module : config.getModules()) {
			// A new object per run keeps messages from earlier tests out of the current status.
			ModuleStatus moduleStatus = new ModuleStatus(module.getName());
			ExchangeUtils.testConnection(module, moduleStatus);
			status.put(module.getName(), moduleStatus);
			LOG.info("Status " + moduleStatus);
			// A module whose test does not give OK queues nothing; its accounts wait for a later
			// run.
			if (moduleStatus.getExchange() == ExchangeStatus.OK) {
				for (String account : accountManager.getAccounts(module.getName())) {
					// For each account, the application-side task is queued before the
					// Exchange-side one. A null item id means the whole account.
					queue.addTask(new Task(TaskType.SyncProjectile, module.getName(), account, null));
					queue.addTask(new Task(TaskType.SyncExchange, module.getName(), account, null));
				}
			}
		}
	}


	@Override
	public void perform( Task task ) {
		try {
			// getModule returns null for an unknown name, and the next line then throws; the catch
			// below logs that as a failed task.
			ModuleConfig module = config.getModule(task.getModule());
			// These managers are created per task, so the employee list is read once per task and
			// no manager except the factory is shared between tasks.
			EmployeeManager employeeManager = new EmployeeManager(restClient);
			EmailManager emailManager = new EmailManager(employeeManager);
			CalendarEntryManager calendarEntryManager = new CalendarEntryManager(restClient);
			ExchangeServiceFactory factory = factories.get(module.getName());
			AppointmentManager appointmentManager = new AppointmentManager(factory, task.getAccount());
			// The employee id is found by matching the account's email case-insensitively, and is
			// null when no employee has that email.
			ExecutionContext context = new ExecutionContext(module, task.getAccount(),
				emailManager.getEmployeeForEmail(task.getAccount()), calendarEntryManager,
				appointmentManager, emailManager);
			ExcommBackend backend = new ExcommBackend(config,
				new ProjectileRestBackend(calendarEntryManager, new SyncInfoManager(restClient), emailManager,
					module.getName()),
				new ExchangeAppointmentBackend(appointmentManager, emailManager));
			SyncEngine engine = new SyncEngine(backend,
				new SyncOptions(module.getSyncMode(), module.getNoDeleting()));
			List<SyncResult> results = new ArrayList<SyncResult>();
			switch (task.getType()) {
			case SyncProjectile:
				// Without an employee the application-side sync is skipped and the result list
				// stays empty.
				if (context.getEmployeeId() == null) {
					LOG.warning("No employee has the email of account " + task.getAccount());
					break;
				}
				AccountManager accountManager = new AccountManager(config);
				for (CalendarEntry entry : ExcommUtils.getCalendarEntries(context.getEmployeeId(), context, module)) {
					// an entry of several employees goes to the calendar of the first one with an account
					String account = ExchangeUtils.findAccount(entry, module.getName(), employeeManager,
						accountManager);
					if (account == null) {
						results.add(new SyncResult(SyncAction.NO_ACCOUNT_FOUND_FOR_ITEM));
					} else if (account.equals(task.getAccount())) {
						results.add(syncWest(engine, backend, new CalendarItem(entry)));
					}
				}
				break;
			case SyncExchange:
				for (Appointment appointment : ExcommUtils.getAppointments(context, module)) {
					// The appointment is loaded before wrapping because the item's subject and
					// time getters return null when a property is unavailable.
					ExchangeUtils.loadFully(appointment);
					results.add(syncEast(engine, backend, new ExchangeAppointmentItem(appointment)));
				}
				break;
			case SyncProjectileItem:
				CalendarItem item = (CalendarItem)backend.loadWest(task.getItemId());
				// An id the backend no longer finds gives ERROR_ITEM_NOT_FOUND instead of an
				// exception.
				results.add(item == null ? new SyncResult(SyncAction.ERROR_ITEM_NOT_FOUND)
					: syncWest(engine, backend, item));
				break;
			case SyncExchangeItem:
				Appointment appointment = appointmentManager.get(task.getItemId());
				results.add(appointment == null ? new SyncResult(SyncAction.ERROR_ITEM_NOT_FOUND)
					: syncEast(engine, backend, new ExchangeAppointmentItem(appointment)));
				break;
			}
			// Logs one count per action in order of first appearance; for example, results [A, A,
			// B] give {A=2, B=1}.
			LOG.info(task + ": " + count(results));
		} catch (Exception ex) {
			// An exception here ends the whole task; items synced before it keep their changes.
			LOG.log(Level.WARNING, task + " failed", ex);
		} finally {
			// The task is marked FINISHED on success and on failure alike.
			task.setStatus(TaskStatus.FINISHED);
		}
	}


	private SyncResult syncWest( SyncEngine engine, ExcommBackend backend, CalendarItem item ) {
		try {
			return engine.syncWest(item);
		} catch (Exception ex) {
			// Only the west id is known here, so eastId stays null; syncEast passes them the other
			// way round.
			return failed(backend, item.getId(), null, ex);
		}
	}


	private SyncResult syncEast( SyncEngine engine, ExcommBackend backend, ExchangeAppointmentItem item ) {
		try {
			return engine.syncEast(item);
		} catch (Exception ex) {
			return failed(backend, null, item.getId(), ex);
		}
	}


	/**
	 * One item's failure is logged, stored as a message and does not stop the others.
	 */
	private SyncResult failed( ExcommBackend backend, String westId, String eastId, Exception ex ) {
		LOG.log(Level.WARNING, "Sync of " + (westId != null ? westId : eastId) + " failed", ex);
		// The cause is used when there is one, so a RuntimeException wrapping a library exception
		// reports the inner one. String.valueOf gives the exception's class name and message.
		String message = String.valueOf(ex.getCause() != null ? ex.getCause() : ex);
		// Storing the message can fail as well, for example when the REST API is down. That
		// failure is only logged, so the caller still gets its result.
		try {
			backend.createMessage(new GSyncMessage(westId, eastId, MessageType.ERROR, message));
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Message not stored", e);
		}
		// NONE marks the item as left unchanged, while the text stays available on the result.
		SyncResult result = new SyncResult(SyncAction.NONE);
		result.setMessage(message);
		return result;
	}


	private static Map<SyncAction, Integer> count( List<SyncResult> results ) {
		// Keys keep the order in which each action first appears.
		Map<SyncAction, Integer> count = new LinkedHashMap<SyncAction, Integer>();
		for (SyncResult result : results) {
			Integer n = count.get(result.getAction());
			count.put(result.getAction(), n == null ? 1 : n + 1);
		}
		return count;
	}


	/**
	 * Returns null for an unknown module, otherwise the status from the last connection test.
	 */
	public ModuleStatus getStatus( String module ) {
		return status.get(module);
	}


	/**
	 * This is the same queue the timer fills and the worker drains.
	 */
	public TaskQueue getQueue() {
		return queue;
	}


	public Config getConfig() {
		return config;
	}

}
