// Stand-in for the platform's list of documents com.cyteto.v20.document.CollectionDocument (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

import com.cyteto.v20.datastore.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of documents, as a query returns them.
 */
public class CollectionDocument extends Document implements Iterable<Document> {

   private final List<Document> documents = new ArrayList<Document>();

   private transient com.cyteto.v20.document.template.DocumentTemplate template;

   public CollectionDocument( Application application ) {
      super( application );
   }

   public CollectionDocument( Application application, boolean unused ) {
      this( application );
   }

   /** The definition the list's own fields follow (instead of the one of its type). */
   public void setTemplate( com.cyteto.v20.document.template.DocumentTemplate template ) {
      this.template = template;
   }

   public com.cyteto.v20.document.template.DocumentTemplate getTemplate() {
      return template != null ? template : super.getTemplate();
   }

   /**
    * A list with a name (its document type).
    */
   public CollectionDocument( Application application, String name ) {
      this( application );
      setType( name );
   }

   public CollectionDocument( Application application, String name, boolean unused ) {
      this( application, name );
   }

   /** A list with a name of the documents the links of the values point to. */
   public CollectionDocument( Application application, String name, ValueList links ) {
      this( application, name );
      for( Value link : links ) {
         addDocumentLink( link.documentLinkValue() );
      }
   }

   public CollectionDocument( Application application, String name, ValueList links, boolean unused ) {
      this( application, name, links );
   }

   /** A new list of the documents of the other one, in the same application. */
   public CollectionDocument( CollectionDocument other ) {
      this( other.getApplication() );
      documents.addAll( other.documents );
   }

   /** The documents whose links to any of these would break with a warning (see Document.getRIwarn). */
   public CollectionDocument getAllRIwarn() {
      CollectionDocument found = new CollectionDocument( getApplication() );
      for( Document document : this ) {
         found.add( document.getRIwarn(), true );
      }
      return found;
   }

   /** As getAllRIwarn, for the links whose breaking refuses deletion (see Document.getRIerror). */
   public CollectionDocument getAllRIerror() {
      CollectionDocument found = new CollectionDocument( getApplication() );
      for( Document document : this ) {
         found.add( document.getRIerror(), true );
      }
      return found;
   }

   public int getDocumentCount() {
      return documents.size();
   }

   /** Whether the list holds no document. */
   public boolean isEmpty() {
      return documents.isEmpty();
   }

   public Document getDocument( int index ) {
      return documents.get( index );
   }

   /**
    * The document at the index; the stand-in holds its documents loaded in full, so the load
    * and access flags change nothing.
    */
   public Document getDocument( int index, boolean load, boolean accessControl ) {
      return getDocument( index );
   }

   public Document get( int index ) {
      return getDocument( index );
   }

   public DocumentLink getDocumentLink( int index ) {
      return getDocument( index ).createDocumentLink();
   }

   public void addDocument( Document document ) {
      documents.add( document );
   }

   /**
    * Appends the document; with mode 1 only when the list does not hold it yet (the same document,
    * or a stored one of the same link).
    */
   public void addDocument( Document document, byte mode ) {
      for( int i = 0; mode == 1 && i < documents.size(); i++ ) {
         Document held = documents.get( i );
         if( held == document || held.isPersistent() && document.isPersistent()
               && held.createDocumentLink().equals( document.createDocumentLink() ) ) {
            return;
         }
      }
      addDocument( document );
   }

   /**
    * Appends the other's documents; with noDuplicates only those whose link is not held yet.
    */
   public void add( CollectionDocument other, boolean noDuplicates, byte unused ) {
      for( Document document : other ) {
         boolean held = false;
         for( int i = 0; noDuplicates && !held && i < getDocumentCount(); i++ ) {
            held = getDocumentLink( i ).equals( document.createDocumentLink() );
         }
         if( !held ) {
            addDocument( document );
         }
      }
   }

   public void add( CollectionDocument other, boolean unused ) {
      documents.addAll( other.documents );
   }

   /** Appends the linked document (the type byte is not used here). */
   public void addDocumentLink( DocumentLink link, byte unused ) {
      addDocumentLink( link );
   }

   public void addDocumentLink( DocumentLink link ) {
      Document document = link.getDocument();
      if( document != null ) {
         documents.add( document );
      }
   }

   public void removeDocument( Document document ) {
      documents.remove( document );
   }

   /** Removes the document at the index. */
   public void removeDocument( int index ) {
      documents.remove( index );
   }

   /** Removes the document the link points to, if the collection holds it. */
   public void removeDocument( DocumentLink link ) {
      for( java.util.Iterator<Document> i = documents.iterator(); i.hasNext(); ) {
         if( i.next().createDocumentLink().equals( link ) ) {
            i.remove();
         }
      }
   }

   /** Keeps only the documents that the other list holds too (by their links). */
   public void shrinkTo( CollectionDocument other ) {
      java.util.Set<DocumentLink> kept = new java.util.HashSet<DocumentLink>();
      for( int i = 0; i < other.getDocumentCount(); ++i ) {
         kept.add( other.getDocumentLink( i ) );
      }
      for( int i = documents.size() - 1; i >= 0; --i ) {
         if( !kept.contains( getDocumentLink( i ) ) ) {
            documents.remove( i );
         }
      }
   }

   /**
    * "Entries" is the list of the documents' links (see getCollection); other fields as stored.
    */
   public ValueList collectionValue( String name ) {
      return "Entries".equals( name ) ? getCollection() : super.collectionValue( name );
   }

   /** "Entries" is a list value of the documents' links; other fields as stored. */
   public Value getValue( String name ) {
      return "Entries".equals( name ) ? new Value( getCollection() ) : super.getValue( name );
   }

   /**
    * The documents as a list of link values; adding a link to it appends its document, clearing
    * it empties the list of documents.
    */
   public ValueList getCollection() {
      ValueList links = new ValueList() {
         private static final long serialVersionUID = 1L;
         private boolean filled;
         @Override
         public boolean add( Value value ) {
            if( filled && value != null && value.documentLinkValue() != null ) {
               addDocumentLink( value.documentLinkValue() );
            }
            return super.add( value );
         }
         @Override
         public boolean addAll( java.util.Collection<? extends Value> values ) {
            for( Value value : values ) {
               add( value );
            }
            return !values.isEmpty();
         }
         @Override
         public void clear() {
            super.clear();
            documents.clear();
         }
         ValueList fill() {
            for( Document document : documents ) {
               super.add( new Value( document.createDocumentLink() ) );
            }
            filled = true;
            return this;
         }
      }.fill();
      return links;
   }

   /** The links of the documents, written through to them. */
   private class Links extends ValueList {

      private boolean filling = true;

      Links() {
         for( Document document : documents ) {
            add( new Value( document.createDocumentLink() ) );
         }
         filling = false;
      }

      public boolean add( Value value ) {
         boolean added = super.add( value );
         sync();
         return added;
      }

      public void add( int index, Value value ) {
         super.add( index, value );
         sync();
      }

      public boolean addAll( java.util.Collection<? extends Value> values ) {
         boolean added = super.addAll( values );
         sync();
         return added;
      }

      public Value set( int index, Value value ) {
         Value old = super.set( index, value );
         sync();
         return old;
      }

      public Value remove( int index ) {
         Value removed = super.remove( index );
         sync();
         return removed;
      }

      public boolean remove( Object value ) {
         boolean removed = super.remove( value );
         sync();
         return removed;
      }

      public void clear() {
         super.clear();
         sync();
      }

      public void sort( Comparator<? super Value> comparator ) {
         super.sort( comparator );
         sync();
      }

      /** The documents again as the links name them (held ones kept, others read). */
      private void sync() {
         if( filling ) {
            return;
         }
         java.util.Map<DocumentLink, Document> held = new java.util.HashMap<DocumentLink, Document>();
         for( Document document : documents ) {
            held.put( document.createDocumentLink(), document );
         }
         documents.clear();
         for( Value value : this ) {
            DocumentLink link = value == null ? null : value.documentLinkValue();
            Document document = link == null ? null : held.get( link );
            if( document == null && link != null ) {
               document = link.getDocument();
            }
            if( document != null ) {
               documents.add( document );
            }
         }
      }
   }

   /**
    * The documents that meet the query's expressions, in this list's order.
    */
   public CollectionDocument filterDocuments( Query query ) {
      CollectionDocument result = new CollectionDocument( getApplication(), getType() );
      for( Document document : documents ) {
         if( query.matches( document, document.getDatastore() ) ) {
            result.addDocument( document );
         }
      }
      return result;
   }

   public CollectionDocument filterDocuments2( Query query ) {
      return filterDocuments( query );
   }

   public void sort( Sorting sorting ) {
      sort( sorting.getComparator( getApplication() ) );
   }

   public void sort( Comparator<Document> comparator ) {
      Collections.sort( documents, comparator );
   }

   public Iterator<Document> iterator() {
      return toList().iterator();
   }

   public void clear() {
      documents.clear();
   }

   public List<Document> toList() {
      return new ArrayList<Document>( documents );
   }

}
