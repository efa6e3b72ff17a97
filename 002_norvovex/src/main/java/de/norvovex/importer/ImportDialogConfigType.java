package de.norvovex.importer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * ------------------------+---------------------------------------------+----------+-------------------------
 * Subdocument            |Value                                        |Type      |Combination
 * ------------------------+---------------------------------------------+----------+-------------------------
 * ImportDialog_Type      |Name                                         |String    |unique
 * ImportDialog_Type      |Source Type                                  |String    |
 * ImportDialog_Type      |URL                                          |String    |
 * ImportDialog_Type      |Type                                         |String    |
 * ImportDialog_Type      |Datastore                                    |Link      |
 * ImportDialog_Type      |TemplateName                                 |String    |
 * ImportDialog_Type      |Notification Type                            |String    |
 * ImportDialog_Type      |Notification Employees                       |Link      |CollectionDocument
 * ImportDialog           |ImportDialog_Type                            |Collection|CollectionDocument
 * ------------------------+---------------------------------------------+----------+-------------------------
 * </pre>
 */
public class ImportDialogConfigType {

  /**
   * Notifications that can be sent at the end of an import
   * <ul>
   * <li>NONE: Do not send
   * <li>INTERNAL: Send internal in ReyBasket
   * <li>EXTERNAL: Send external via Email
   * <li>INTERNAL_AND_EXTERNAL: Send internal in ReyBasket and external via Email
   * <li>INTERNAL_IF_EXTERNAL_NOT_POSSIBLE: Send external via Email and send internal in ReyBasket
   * if sending the Email fails
   * </ul>
   */
  public static enum NotificationType {
    /**
     * Stored configs are parsed with valueOf, so renaming a constant makes old values fall back to
     * NONE.
     */
    NONE, INTERNAL, EXTERNAL, INTERNAL_AND_EXTERNAL, INTERNAL_IF_EXTERNAL_NOT_POSSIBLE,
  }

  private String typeName = null;
  private String type = null;
  private String url = "";
  private ImportDialogSourceType sourceType = null;
  /**
   * Defaults to true when the config document has no such value.
   */
  private boolean provideImportDataChanges = true;
  private String datastore = "";
  private String templateName = "";
  private NotificationType notificationType;
  private ValueList notificationEmployees;



  /**
   * Create new instance with simple name
   * @param name String
   */
  public ImportDialogConfigType(String name) {
    // Type equals the name, the source is File and there is no notification. URL, datastore and
    // template stay empty and the employee list stays null.
    this.typeName = name;
    this.type = name;
    this.sourceType = ImportDialogSourceType.File;
    this.notificationType = NotificationType.NONE;
  }

  /**
   * Create new instance with an {@link Document}
   * @param typeDoc {@link Document}
   */
  public ImportDialogConfigType(Document typeDoc) {
    this.typeName = typeDoc.stringValue("Name");
    // Must exactly match an ImportDialogSourceType constant, case included, or valueOf throws and
    // the type is not created.
    this.sourceType = ImportDialogSourceType.valueOf(typeDoc.stringValue("SourceType"));
    this.url = typeDoc.stringValue("URL");
    this.type = typeDoc.stringValue("Type");
    this.datastore = typeDoc.stringValue("Datastore");
    this.templateName = typeDoc.stringValue("TemplateName");
    if (typeDoc.hasValue("ProvideImportDataChanges")) {
      this.provideImportDataChanges = typeDoc.booleanValue("ProvideImportDataChanges");
    }
    // A missing, null or unknown value means NONE.
    if (!typeDoc.hasValue("NotificationType") || J.isNull(typeDoc.getValue("NotificationType"))) {
      this.notificationType = NotificationType.NONE;
    } else {
      try {
        this.notificationType = NotificationType.valueOf(typeDoc.stringValue("NotificationType"));
      } catch (IllegalArgumentException e) {
        this.notificationType = NotificationType.NONE;
      }
    }
    // Employees are read only when notifying; otherwise the list stays null.
    if (!notificationType.equals(NotificationType.NONE)) {
      this.notificationEmployees = typeDoc.collectionValue("NotificationEmployees");
    }


  }

  /**
   * Get name
   * @return String
   */
  public String getName() {
    return typeName;
  }

  /**
   * Get URL
   * @return String
   */
  public String getURL() {
    return this.url;
  }

  /**
   * Get SourceType
   * @return {@link ImportDialogSourceType}
   */
  public ImportDialogSourceType getSourceType() {
    return this.sourceType;
  }

  /**
   * Get type
   * @return String
   */
  public String getType() {
    return this.type;
  }

  /**
   * Get value for "Provide Import Data Changes"
   * @return {@link Boolean}
   */
  public boolean getProvideImportDataChanges() {
    return this.provideImportDataChanges;
  }

  /**
   * Get datastore
   * @return String
   */
  public String getDatastore() {
    return this.datastore;
  }

  /**
   * Get template name
   * @return String
   */
  public String getTemplateName() {
    return this.templateName;
  }

  /**
   * Get notification type
   * @return {@link NotificationType}
   */
  public NotificationType getNotificationType() {
    return this.notificationType;
  }

  /**
   * Get notification employees
   * @return {@link ValueList}
   */
  public ValueList getNotificationEmployees() {
    return this.notificationEmployees;
  }

  /**
   * Get list of {@link ImportDialogConfigType}s for a {@link ValueList}.
   * @param application {@link Application}
   * @param list {@link ValueList}
   * @return {@link List}
   * @throws DataNotFoundException if a linked type document cannot be loaded
   */
  public static List<ImportDialogConfigType> createFromValueList(Application application,
      ValueList list) throws DataNotFoundException {
    List<ImportDialogConfigType> types = new ArrayList<ImportDialogConfigType>();
    if (list != null) {
      for (Value type : list) {
        // String entries become simple types. Any other entry is taken as a document link and
        // loaded, and one failed load aborts the whole list.
        if (type.getType() == Value.TYPE_STRING) {
          types.add(new ImportDialogConfigType(type.stringValue()));
        } else {
          types.add(new ImportDialogConfigType(application.load(type.documentLinkValue())));
        }
      }
    }
    return types;
  }

}
