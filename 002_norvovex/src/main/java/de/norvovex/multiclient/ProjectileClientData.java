/*
 * Holds the per-client data of one client id: money-manager pool, system and config documents,
 * client settings, printing and consolidate-view configuration, branch calendars, holiday cache
 * and effort-share lock dates. Each getter checks its field and, on the first call, loads the
 * value from the Application passed in or from its ClientsDatastore component; later calls return
 * the cached instance. getCustomization does not cache and reads anew on each call. getCalendar
 * relies on getConfigDocument for its default-branch fallback. Only the effort-share lock map is
 * accessed under a lock; the lazy getters are not synchronized.
 */
package de.norvovex.multiclient;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.calendar.HolidayCache;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.money.MoneyManagerPool;
import de.norvovex.project.printing.DefaultPrintingSettings;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.ClientSettingsDocument;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.SystemDocument;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

//======================================================================
//== Client Data
//======================================================================
public class ProjectileClientData
implements Serializable {

  private static final long serialVersionUID = 1L;

  private String                        clientId;

  private MoneyManagerPool              moneyManagerPool;
  private SystemDocument                systemDocument;
  private ConfigDocument                configDocument;
  private ClientSettingsDocument        clientSettingsDocument;
  /**
   * Calendars cached by branch key; clearCalendar drops an entry so that the next getCalendar call
   * reads the document again.
   */
  private Map<String, Calendar>         calendars = new HashMap<String, Calendar> ();
  /**
   * Transient, so it is not serialized; after deserialization it is null, and getHolidayCache
   * builds a new one for the client id.
   */
  private transient HolidayCache        holidayCache;
  private PrintingSettings              printingSettings;
  private ConsolidateViewConfig         consolidateViewConfig;

  /**
   * Lock dates keyed by month; both accessors synchronize on this map itself.
   */
  private Map<DateTime, DateTime>       effortSharesLockedAfterDates = new HashMap<DateTime, DateTime> ();




  public ProjectileClientData (
      String clientId) {

    this.clientId  = clientId;
  }




  public MoneyManagerPool getMoneyManagerPool () {
    if (moneyManagerPool == null) {
      moneyManagerPool = new MoneyManagerPool (clientId);
    }
    return moneyManagerPool;
  }




  /**
   * Queries all System documents in the Default store. With several, the first is used after
   * logging; with none, SystemDocument.FALLBACK is cached so the query is not repeated.
   */
  public SystemDocument getSystemDocument (Application application) {
    if (systemDocument == null) {
      Query query = Query.create (false, "System");
      CollectionDocument systems = application.perform (query, "Default");
      if (systems.getDocumentCount () > 1) {
        BsmLogger.logger.fatal ("WARNING: more than one system document found, please fix");
      }
      if (systems.getDocumentCount () < 1) {
        BsmLogger.logger.fatal ("ERROR: no system document found, please fix");
        systemDocument = SystemDocument.FALLBACK;
      } else {
        systemDocument = new SystemDocument (systems.getDocument (0));
      }
    }
    return systemDocument;
  }




  public ConfigDocument getConfigDocument (Application application) {
    if (configDocument == null) {
      Query query = Query.create (false, "Config");
      CollectionDocument systems = application.perform (query, "Default");
      if (systems.getDocumentCount () > 1) {
        BsmLogger.logger.fatal ("WARNING: more than one config document found, please fix");
      }
      // Unlike the system document there is no fallback here: the exception leaves configDocument
      // null, so every later call queries again and throws again until a config document exists.
      if (systems.getDocumentCount () < 1) {
        throw new RuntimeException("ERROR: no config document found, please fix");
      } else {
        configDocument = new ConfigDocument (systems.getDocument (0));
      }
    }
    return configDocument;
  }




  public void clearCalendar (String filiale) {
    calendars.remove (filiale);
  }




  public Calendar getCalendar (
      Application   application,
      String        filiale) {

    Calendar calendar = calendars.get (filiale);
    if (calendar == null) {
      DocumentLink calendarLink = new DocumentLink ("Default", "Calendar", new Value (filiale));
      calendarLink.setAccessControl (false);
      Document calendarDocument = null;
      // Not-found and access errors are swallowed, so they take the same missing-calendar path as
      // a null result.
      try {
        calendarDocument = application.getDocument (calendarLink);
      } catch (DataNotFoundException ex) {
      } catch (AccessException ex) {
      }
      if (calendarDocument == null) {
        BsmLogger.logger.fatal (new LocalizedString ("System", "No calendar available for branch office '$0'", filiale).toString (application));
        ConfigDocument configDocument = getConfigDocument (application);
        String defaultFiliale = configDocument.getFiliale ();
        // Example: branch B has no calendar and the default is A. The call recurses with A and
        // returns A's calendar, which is cached under A only, so later requests for B repeat the
        // lookup and the logging. If the default branch itself is missing, no recursion happens.
        if (!defaultFiliale.equals (filiale)) {
          BsmLogger.logger.fatal (new LocalizedString ("System", "Using calendar for branch office '$0' instead", defaultFiliale).toString (application));
          return getCalendar (application, defaultFiliale);
        } else {
          BsmLogger.logger.fatal (new LocalizedString ("System", "No calendar available for default branch office '$0'", defaultFiliale).toString (application));
        }
      } else {
        calendar = new Calendar (calendarDocument);
      }
      // In the default-missing case calendar is still null, and a stored null reads back as
      // absent, so the next call tries the lookup again.
      calendars.put (filiale, calendar);
    }
    return calendar;
  }




  public HolidayCache getHolidayCache () {

    if (holidayCache == null) {
      holidayCache = new HolidayCache (clientId);
    }
    return holidayCache;
  }




  /**
   * Read from the ClientsDatastore component's PrintingSettings config document and wrapped as
   * DefaultPrintingSettings once per client data instance.
   */
  public PrintingSettings getPrintingSettings (Application application) {
    if (printingSettings == null) {
      ClientsDatastore clientsDatastore = application.getComponentOfType (ClientsDatastore.class);
      Document printingSettingsDocument = clientsDatastore.getConfigDocument ("PrintingSettings", "Default");
      printingSettings = new DefaultPrintingSettings (printingSettingsDocument);
    }
    return printingSettings;
  }




  public ConsolidateViewConfig getConsolidateViewConfig (Application application) {

    if (consolidateViewConfig == null) {
      ClientsDatastore clientsDatastore = application.getComponentOfType (ClientsDatastore.class);
      Document consolidateViewConfigDocument = clientsDatastore.getConfigDocument ("ConsolidateViewConfig", "Default");
      consolidateViewConfig = new ConsolidateViewConfig (consolidateViewConfigDocument);
    }
    return consolidateViewConfig;
  }




  /**
   * Returns null when no lock date was set for that month.
   */
  public DateTime getEffortSharesLockedAfterDate (DateTime month) {
    synchronized (effortSharesLockedAfterDates) {
      return effortSharesLockedAfterDates.get (month);
    }
  }




  public void setEffortSharesLockedAfterDate (DateTime month, DateTime lockedAfterDate) {
    synchronized (effortSharesLockedAfterDates) {
      effortSharesLockedAfterDates.put (month, lockedAfterDate);
    }
  }




  /**
   * Not cached: each call fetches the named config document from ClientsDatastore again.
   */
  public Document getCustomization (
      Application   application,
      String        customization) {

    ClientsDatastore clientsDatastore = application.getComponentOfType (ClientsDatastore.class);
    return clientsDatastore.getConfigDocument (customization, "Default");
  }




  public ClientSettingsDocument getClientSettings (Application application) {

    if (clientSettingsDocument == null) {
      ClientsDatastore clientsDatastore = application.getComponentOfType (ClientsDatastore.class);
      clientSettingsDocument = new ClientSettingsDocument (clientsDatastore.getConfigDocument ("ProjectileClient", "Default"));
    }
    return clientSettingsDocument;
  }

}
