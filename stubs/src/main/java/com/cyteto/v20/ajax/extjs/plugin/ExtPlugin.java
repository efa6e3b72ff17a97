// Stand-in for the platform's com.cyteto.v20.ajax.extjs.plugin.ExtPlugin (the platform AJAX layer is not
// available here): the server side of a web GUI plugin, bound to an id and the document it controls.
// Holds only the members the project calls.
package com.cyteto.v20.ajax.extjs.plugin;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

   /** The folder of the plugin's web resources. */
   public String getFolder() {
      return folder;
   }

   public void setFolder( String folder ) {
      this.folder = folder;
   }

   /** Answers a request of the plugin's web GUI part with JSON. */
   public abstract void json( String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime );

   /** Takes over the changes the web GUI sends; a plugin without changes of its own takes none. */
   public void commit( String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime ) {
   }

   /** Whether the web GUI may close the plugin now. */
   public abstract boolean close( String jsonid, HttpServletRequest req, HttpServletResponse res,
      GuiRuntime guiRuntime );

   /** The CSS class of the plugin's icon; none unless a plugin names one. */
   public String getIconCss() {
      return null;
   }

   /** The drag and drop settings the web GUI applies; none unless a plugin has some. */
   public JSONObject getDDConfig() {
      return null;
   }

   /** The document types the user may create in the plugin; none unless a plugin names some. */
   public JSONArray getCreateableTypes() {
      return new JSONArray();
   }

   /** Whether the plugin has changes to save; a plugin is read only unless it says otherwise. */
   public boolean isSaveable() {
      return false;
   }

   /** The plugin's own toolbar (JSON); none unless a plugin has one. */
   public String getCustomTbar() {
      return null;
   }

}
