// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.Gui5Ref (the renderer is not rebuilt here): the
// reference of a view in the web GUI, an entity (view or document type) and an instance (e.g. a
// document link). Holds only the members the project calls.
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

public class Gui5Ref {

   private final String entity;
   private final String instance;

   public Gui5Ref( String entity, String instance ) {
      this.entity = entity;
      this.instance = instance;
   }

   public Gui5Ref( String entity ) {
      this( entity, (String) null );
   }

   public Gui5Ref( Class<?> viewClass ) {
      this( viewClass.getName() );
   }

   public Gui5Ref( Class<?> viewClass, String instance ) {
      this( viewClass.getName(), instance );
   }

   public Gui5Ref( String entity, DocumentLink link ) {
      this( entity, link == null ? null : link.toString() );
   }

   public Gui5Ref( String entity, Document document ) {
      this( entity, document == null ? null : new DocumentLink( document ) );
   }

   public Gui5Ref( DocumentLink link ) {
      this( link.getType(), link );
   }

   public Gui5Ref( com.cyteto.v20.gui.gui5.views.NewDocumentLink link ) {
      this( link.getField(), link.toString() );
   }

   public Gui5Ref( Document document ) {
      this( new DocumentLink( document ) );
   }

   /** A reference of the same entity to another instance. */
   public Gui5Ref newInstance( String instance ) {
      return new Gui5Ref( entity, instance );
   }

   /** A reference of the same entity to the document as instance. */
   public Gui5Ref newInstance( Document document ) {
      return new Gui5Ref( entity, document );
   }

   public String getEntity() {
      return entity;
   }

   public String getInstance() {
      return instance;
   }

   public boolean hasInstance() {
      return instance != null;
   }

   public boolean equals( Object o ) {
      return o instanceof Gui5Ref && toString().equals( o.toString() );
   }

   public int hashCode() {
      return toString().hashCode();
   }

   public String toString() {
      return instance == null ? entity : entity + ":" + instance;
   }

}
