// Stand-in for the platform's com.cyteto.v20.ajax.extjs.plugin.ExtPlugin (the platform AJAX layer is not
// available here): the server side of a web GUI plugin, bound to an id and the document it controls.
// Holds only the members the project calls.
package com.cyteto.v20.ajax.extjs.plugin;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

public abstract class ExtPlugin {

   private final Application application;
   private final Long jsonId;
   private final DocumentLink control;
   private String folder;

   protected ExtPlugin( Application application, Long jsonId, DocumentLink control ) {
      this.application = application;
      this.jsonId = jsonId;
      this.control = control;
   }

   public Application getApplication() {
      return application;
   }

   public Long getJsonId() {
      return jsonId;
   }

   public DocumentLink getControl() {
      return control;
   }

   /** The folder of the plugin's web resources. */
   public String getFolder() {
      return folder;
   }

   public void setFolder( String folder ) {
      this.folder = folder;
   }

   public abstract String getIconCss();

   /** The drag and drop settings the web GUI applies. */
   public abstract JSONObject getDDConfig();

   public abstract JSONArray getCreateableTypes();

   public abstract boolean isSaveable();

   /** The plugin's own toolbar (JSON), if any. */
   public abstract String getCustomTbar();

}
