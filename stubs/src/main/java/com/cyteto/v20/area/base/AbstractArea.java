// Stand-in for com.cyteto.v20.area.base.AbstractArea of the platform area navigation (not available here):
// an area of the application (name, caption, navigation key, access key, icon, color) over its document
// types, with its child nodes. Performing it lists the stored documents of its types in an area browse
// view; the actions of its views reach the area as their listener. Holds only the members the project
// calls.
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.List;

public abstract class AbstractArea extends com.cyteto.v20.area.impl.AreaNode
   implements Action, ExtendedActionListener, ApplicationComponent {

   private static final long serialVersionUID = 1L;

   private final String name;
   private final LocalizedString caption;
   private final BuildKey key;
   private final AccessControlKey accessKey;
   private final String icon;
   private final List<String> documentTypes;
   private final Color color;
   private final ActionBuildNode buildNode;
   private final Application application;

   public AbstractArea( Application application, String name, LocalizedString caption, BuildKey key,
      AccessControlKey accessKey, String icon, List<String> documentTypes, Color color ) {
      super( key );
      this.name = name;
      this.caption = caption;
      this.key = key;
      this.accessKey = accessKey;
      this.icon = icon;
      this.documentTypes = documentTypes;
      this.color = color;
      this.buildNode = new ActionBuildNode( key, this );
      this.application = application;
   }

   /**
    * The chart registered for the area's chart document type under the name.
    */
   public com.cyteto.v20.chart.Chart getChart( String chartName ) {
      return com.cyteto.v20.chart.ChartRegistry.createChart( application, getChartDocumentType(), chartName );
   }

   public abstract String getChartDocumentType();

   public abstract RegisteredCollection getCharts();

   public abstract Action getAction();

   public abstract View getParamView();

   protected abstract void beforeAction();

   protected abstract void beforeChildAction();

   public void add( AbstractBuildNode child ) {
      buildNode.add( child );
   }

   /**
    * Adds the entry as a node of the area that runs the entry's action.
    */
   public void add( com.cyteto.v20.build.BuildNode child ) {
      buildNode.add( new ActionBuildNode( child.getKey(), child.getAction() ) );
   }

   /**
    * The area's node in the application's navigation tree: it performs the area and holds the area's
    * child nodes.
    */
   public AbstractBuildNode getBuildNode() {
      return buildNode;
   }

   public String getName() {
      return name;
   }

   public String getGroup() {
      return "areas";
   }

   public String getIcon() {
      return icon;
   }

   public LocalizedString getCaption() {
      return caption;
   }

   public AccessControlKey getAccessControlKey() {
      return accessKey;
   }

   /**
    * Lists the stored documents of the area's types in an area browse view that has the area as its
    * listener, and shows it.
    */
   public void perform( Application application ) throws Exception {
      beforeAction();
      ValueList found = new ValueList();
      for( String type : documentTypes ) {
         Query query = new Query();
         query.setDocumentType( type );
         found.addAll( application.performQuery( query ).getCollection() );
      }
      AreaBrowseView view = new AreaBrowseView();
      view.setCaption( caption == null ? name : caption.toString( application ) );
      view.setCollection( found );
      view.setParamView( getParamView() );
      view.setActionListener( this );
      application.show( view );
   }

}
