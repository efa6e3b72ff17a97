// Stand-in for the platform's navigable relation between documents (the platform is not available
// here): the common part of LinkRelation and NamedQueryRelation.
package com.cyteto.v20.document.relation;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A named relation from documents of some types (the context) to other documents. With
 * recursion on, the documents linked in the recursion field of the context (e.g. its subprojects)
 * are context too, all the way down.
 */
public abstract class Relation {

   private final String name;
   private final LocalizedString caption;
   private final String recursionField;
   private final boolean recursive;
   private final String datastoreName;
   private final List contextTypes;

   protected Relation( String name, LocalizedString caption, String recursionField, boolean recursive,
                       String datastoreName, String[] contextTypes ) {
      this.name = name;
      this.caption = caption;
      this.recursionField = recursionField;
      this.recursive = recursive;
      this.datastoreName = datastoreName;
      this.contextTypes = Arrays.asList( contextTypes );
   }

   public String getName() {
      return name;
   }

   public LocalizedString getCaption() {
      return caption;
   }

   public String getDatastoreName() {
      return datastoreName;
   }

   /**
    * Whether documents of this type can be the context of the relation.
    */
   public boolean appliesTo( String documentType ) {
      return contextTypes.contains( documentType );
   }

   /**
    * The documents related to the context document (and, when recursive, to the documents below
    * it).
    */
   public List getDocuments( Document context ) throws DatastoreException {
      List result = new ArrayList();
      collect( context, result, new ArrayList() );
      return result;
   }

   private void collect( Document context, List result, List seen ) throws DatastoreException {
      if( seen.contains( context.createDocumentLink() ) ) {
         return;
      }
      seen.add( context.createDocumentLink() );
      result.addAll( getDirectDocuments( context ) );
      if( recursive && context.hasValue( recursionField ) ) {
         ValueList children = context.collectionValue( recursionField );
         for( Iterator i = children.iterator(); i.hasNext(); ) {
            Value child = (Value) i.next();
            if( child.documentLinkValue() != null ) {
               collect( context.getDatastore().getDocument( child.documentLinkValue() ), result, seen );
            }
         }
      }
   }

   /**
    * The documents related to the context document itself.
    */
   protected abstract List getDirectDocuments( Document context ) throws DatastoreException;

}
