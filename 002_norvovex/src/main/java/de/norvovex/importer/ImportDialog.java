/*
 * Builds the dialog in which a user chooses a configured import type and supplies a file or URL.
 * On OK, it opens an input stream from the source the chosen type names: an uploaded file, the
 * type's URL used as a file path, a URL, or a datastore with a template. It then builds a logger,
 * an importer and a view through ImporterFactory, in that order, and shows the view only if data
 * was read. The type list comes from the config loaded once in the constructor and is shared with
 * the action listener. Confirming a type switches the URL field's visibility.
 */
package de.norvovex.importer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.Logger;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Shows the import dialog
 */
public class ImportDialog implements ApplicationComponent, InstantiatingComponent {

  /** Internal ID of the dialog */
  public static final Gui5Ref REF = new Gui5Ref(ImportDialog.class);

  /** Name of the associated icon */
  public static final String ICON = "importing";

  /** Caption */
  public static final LocalizeableObject CAPTION = Loc.name("Import");

  private Application application;

  /**
   * Read by the listener on every OK or type confirmation to look up the chosen type by its name.
   */
  ImportDialogConfig config;

  private ImportView getImportView(ImportSource source, ImportDialogConfigType typeConfig) {
    // The logger is built first because the importer is created with it, and the view is created
    // with the importer.
    Logger logger = ImporterFactory.createImportLogger(typeConfig, application);
    Importer importer = ImporterFactory.createImporter(typeConfig, application, logger);
    return ImporterFactory.createImportView(application, importer, source,
            typeConfig.getProvideImportDataChanges());
  }

  /**
   * Create a new instance and show dialog
   * @param application {@link Application}
   */
  public ImportDialog(Application application) {
    this.application = application;
    config = new ImportDialogConfig(application);
    // Constructing the component immediately shows a dialog as a side effect.
    application.show(getImportDialog());
  }

  /**
   * Create dialog
   * @return {@link View}
   */
  public View getImportDialog() {
    Document data = new Document(application);
    data.setProperty("Multipart", new Value(true));
    data.addValue("Import", new Value(Value.TYPE_STRING));
    data.setProperty("Import", "Collection", new Value("ImportDialog_TypesCollection"));
    data.setProperty("Import", "OnConfirm", new Value("actionEvent:ConfirmTypesCollection"));
    // The choice list for "Import" is filled from this collection name, so the displayed choices
    // are exactly the config's type names.
    application.getCollectionManager().setCollection("ImportDialog_TypesCollection",
        new ValueList(config.getTypeNames(), new StringToValueAdapter()));
    data.setProperty("Import", "CaptionsCategory", new Value("Value.ImportDialog_Types"));
    data.addValue("File", new Value(Value.TYPE_STRING));
    data.setProperty("File", "ShowLoadButton", new Value(true));
    data.addValue("URL", new Value(Value.TYPE_STRING));
    // The URL field starts visible and is only hidden once a non-URL type is confirmed.
    data.setProperty("URL", "Visible", new Value(true));

    SimpleInputDialog dialog = new SimpleInputDialog(null, data, new ExtendedActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) throws Exception {
        View view = (View) actionEvent.getSource();
        Application application = view.getApplication();
        Document data = view.getDocument();
        if (actionEvent.getActionCommand().equals("OK")) {
          String importer = data.stringValue("Import");
          // An unknown or empty choice yields null, so OK then does nothing and the dialog stays
          // open.
          ImportDialogConfigType typeConfig = config.getType(importer);
          if (typeConfig != null) {
            if (typeConfig.getSourceType().equals(ImportDialogSourceType.File)) {
              String fileName = data.stringValue("File");
              if ((fileName) != null) {
                FileManager fileManager = Server.getServer().getFileManager();
                // Only the first uploaded file is used; the uploads are deleted after the import
                // view has been built from the stream.
                File files[] = fileManager.getFileObjects(data, "File");
                if (files != null && files.length > 0) {
                  showImportView(new ImportSource(new FileInputStream(files[0])), typeConfig, view);
                  fileManager.deleteFiles(data, "File");
                }
              } else {
                if (!J.isEmpty(typeConfig.getURL())) {
                  try {
                    // Without an upload, the type's URL setting is opened as a local file path,
                    // not as a web URL.
                    File file = new File(typeConfig.getURL());
                    ImportSource importSource = new ImportSource(new FileInputStream(file));
                    showImportView(importSource, typeConfig, view);
                  } catch (IOException e) {
                    application.log(e);
                    view.showMessage(Phrase.mustNotBeEmpty(Loc.name("File").toString(application)));
                  }
                } else {
                  view.showMessage(Phrase.mustNotBeEmpty(Loc.name("File").toString(application)));
                }
              }
            } else if (typeConfig.getSourceType().equals(ImportDialogSourceType.URL)) {
              String urlString = data.stringValue("URL");
              if (J.isNull(urlString)) {
                // An empty URL field falls back to the type's configured URL; a malformed one
                // makes new URL throw out of the listener.
                urlString = typeConfig.getURL();
              }
              URL url = new URL(urlString);
              showImportView(new ImportSource(url.openStream()), typeConfig, view);
            } else if (typeConfig.getSourceType().equals(ImportDialogSourceType.Datastore)) {
              Datastore datastore = application.getDatastore(typeConfig.getDatastore());
              showImportView(new ImportSource(datastore, typeConfig.getTemplateName()), typeConfig,
                  view);
            } else {
              view.showMessage(Phrase.mustNotBeEmpty(Loc.name("Import").toString(application)));
            }
          }
        } else if (actionEvent.getActionCommand().equals("ConfirmTypesCollection")) {
          String importer = data.stringValue("Import");
          ImportDialogConfigType typeConfig = config.getType(importer);
          if (typeConfig != null) {
            // Only URL source types show the URL field; the change appears only after the
            // redisplay below.
            if (typeConfig.getSourceType().equals(ImportDialogSourceType.URL)) {
              view.getDocumentField("URL").setProperty("Visible", true);
            } else {
              view.getDocumentField("URL").setProperty("Visible", false);
            }
          }
          view.redisplay();
        } else {
          // Any command other than OK and type confirmation, such as cancelling, closes the
          // dialog.
          application.close(view);
        }
      }
    });
    // The same REF is returned as the action name by ImportDialogAction, which links the action to
    // this dialog.
    dialog.setRef(REF);
    return dialog;
  }

  private void showImportView(ImportSource importSource, ImportDialogConfigType typeConfig,
      View view) {
    ImportView importView = getImportView(importSource, typeConfig);
    if (importView != null) {
      // A null table and an empty table both show "No data found" instead of opening an empty
      // import view.
      if (importView.getImporter().getData() == null || importView.getImporter().getData().size() == 0) {
        view.showMessage(Loc.local("System", "No data found"));
      } else {
        application.show(importView);
      }
    } else {
      // A null view from the factory means the chosen type could not produce one for this source.
      view.showMessage(Loc.local("Importing", "This type of file cannot be imported"));
    }
  }
}
