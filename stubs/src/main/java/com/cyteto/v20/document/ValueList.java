// Stand-in for the platform's list of values com.cyteto.v20.document.ValueList (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import java.util.ArrayList;

/**
 * The content of a list field: an ordered list of Value objects.
 */
public class ValueList extends ArrayList<Value> {

   private final java.util.Set<Integer> selected = new java.util.TreeSet<Integer>();

   private com.cyteto.v20.cache.Lifetime lifetime;

   public ValueList() {
   }

   /** An empty list of the application. */
   public ValueList( com.cyteto.v20.application.Application application ) {
   }

   /**
    * The values of the items: a value as it is, a document as a link to it, anything else as
    * Value.create makes it.
    */
   public ValueList( java.util.Collection<?> items ) {
      for( Object item : items ) {
         add( item instanceof Document ? new Value( (Document) item ) : Value.create( item ) );
      }
   }

   /** The items as the adapter turns them into values. */
   public ValueList( java.util.Collection<?> items, com.cyteto.v20.document.util.StringToValueAdapter adapter ) {
      for( Object item : items ) {
         add( adapter.adapt( item ) );
      }
   }

   public boolean add( String value ) {
      return add( new Value( value ) );
   }

   public boolean add( Document document ) {
      return add( new Value( document ) );
   }

   /** Adds each document as a value. */
   public boolean addAll( java.util.List<Document> documents ) {
      for( Document document : documents ) {
         add( document );
      }
      return !documents.isEmpty();
   }

   public boolean add( DocumentLink link ) {
      return add( new Value( link ) );
   }

   /** A link to the new document the entry stands for. */
   public boolean add( com.cyteto.v20.gui.gui5.views.NewDocumentLink link ) {
      return add( new Value( link.getDocument() ) );
   }

   public boolean add( double number ) {
      return add( new Value( number ) );
   }

   /** Appends the values of the other list (the flag and type byte are not used here). */
   public void add( ValueList values, boolean unused, byte unused2 ) {
      addAll( values );
   }

   /** Sorts the values in their natural order. */
   public void sort() {
      java.util.Collections.sort( this );
   }

   /** Sorts the values as the application orders them (their natural order here). */
   public void sort( com.cyteto.v20.application.Application application ) {
      sort();
   }

   /**
    * Whether the list holds the value (the flag is not used here).
    */
   public boolean contains( Value value, boolean unused ) {
      return contains( value );
   }

   /**
    * Selects (or unselects) the entries equal to one of the values.
    */
   public void select( ValueList values, boolean select ) {
      for( int i = 0; i < size(); i++ ) {
         if( values.contains( get( i ) ) ) {
            select( i, select );
         }
      }
   }

   /**
    * Removes the selected entries.
    */
   public void removeSelected() {
      ValueList kept = getSelected( false );
      selected.clear();
      clear();
      addAll( kept );
   }

   /**
    * How long the list stays valid where it is kept.
    */
   public void setLifetime( com.cyteto.v20.cache.Lifetime lifetime ) {
      this.lifetime = lifetime;
   }

   public java.util.List<Value> toList() {
      return new ArrayList<Value>( this );
   }

   /**
    * Appends the values of the other list.
    */
   public void add( ValueList values, boolean unused ) {
      addAll( values );
   }

   /**
    * Appends the value (the type byte is not used here).
    */
   public void add( Value value, byte unused ) {
      add( value );
   }

   /**
    * True when the list is empty.
    */
   public boolean isNull() {
      return isEmpty();
   }

   /**
    * The position of the value, or -1.
    */
   public int getIndex( Value value ) {
      return indexOf( value );
   }

   /**
    * The same as getIndex.
    */
   public int find( Value value ) {
      return indexOf( value );
   }

   public boolean containsAny( ValueList values ) {
      for( Value value : values ) {
         if( contains( value ) ) {
            return true;
         }
      }
      return false;
   }

   public void select( int index, boolean select ) {
      if( select ) {
         selected.add( Integer.valueOf( index ) );
      }
      else {
         selected.remove( Integer.valueOf( index ) );
      }
   }

   public void selectAll( boolean select ) {
      selected.clear();
      if( select ) {
         for( int i = 0; i < size(); i++ ) {
            selected.add( Integer.valueOf( i ) );
         }
      }
   }

   public boolean isSelected( int index ) {
      return selected.contains( Integer.valueOf( index ) );
   }

   /**
    * The selected values, in list order.
    */
   public ValueList getSelected() {
      ValueList result = new ValueList();
      for( Integer index : selected ) {
         if( index.intValue() < size() ) {
            result.add( get( index.intValue() ) );
         }
      }
      return result;
   }

   /**
    * The selected values, or the not selected ones.
    */
   public ValueList getSelected( boolean wanted ) {
      if( wanted ) {
         return getSelected();
      }
      ValueList result = new ValueList();
      for( int i = 0; i < size(); i++ ) {
         if( !isSelected( i ) ) {
            result.add( get( i ) );
         }
      }
      return result;
   }

   /**
    * Drops the documents the links of the list hold, keeping the links.
    */
   public void unlink() {
      for( Value value : this ) {
         if( value.documentLinkValue() != null ) {
            value.documentLinkValue().setDocument( null );
         }
      }
   }

   /** The values as texts, in order. */
   public java.util.List<String> toStrings() {
      java.util.List<String> texts = new ArrayList<String>();
      for( Value value : this ) {
         texts.add( value == null ? null : value.stringValue() );
      }
      return texts;
   }

}
