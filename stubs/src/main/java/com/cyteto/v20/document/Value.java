// Stand-in for the platform's typed field value com.cyteto.v20.document.Value (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.util.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * One typed value of a document field: a string, number, flag, date, a link to another document
 * or a list of values. A value without content is null (isNull) but keeps its type.
 */
public class Value implements Serializable, Comparable {

   public static final byte TYPE_STRING = 0;
   public static final byte TYPE_INT = 1;
   public static final byte TYPE_DOUBLE = 2;
   public static final byte TYPE_BOOLEAN = 3;
   public static final byte TYPE_DATE = 4;
   public static final byte TYPE_DATETIME = 5;
   public static final byte TYPE_TEXT = 6;
   public static final byte TYPE_COLLECTION = 7;
   public static final byte TYPE_DOCUMENT_LINK = 8;

   private byte type;
   private Object value;
   private transient boolean changed;

   /**
    * An empty value of the given type.
    */
   public Value( byte type ) {
      this.type = type;
   }

   /**
    * Turns the value into one of the type: a date into a day, a number or date into its text, a
    * text into a number.
    */
   public void convertTo( byte newType ) {
      if( value != null && newType != type ) {
         if( newType == TYPE_DATE && value instanceof Date ) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTime( (Date) value );
            day.set( java.util.Calendar.HOUR_OF_DAY, 0 );
            day.set( java.util.Calendar.MINUTE, 0 );
            day.set( java.util.Calendar.SECOND, 0 );
            day.set( java.util.Calendar.MILLISECOND, 0 );
            value = day.getTime();
         }
         else if( newType == TYPE_STRING || newType == TYPE_TEXT ) {
            value = stringValue();
         }
         else if( newType == TYPE_INT ) {
            value = Integer.valueOf( intValue() );
         }
         else if( newType == TYPE_DOUBLE ) {
            value = Double.valueOf( doubleValue() );
         }
      }
      type = newType;
   }

   /**
    * A copy of the other value (dates, links and lists copied too).
    */
   public Value( Value other ) {
      this( other.type );
      Object v = other.value;
      if( v instanceof Date ) {
         v = new Date( ((Date) v).getTime() );
      }
      else if( v instanceof DocumentLink ) {
         v = new DocumentLink( (DocumentLink) v );
      }
      else if( v instanceof ValueList ) {
         ValueList list = new ValueList();
         list.addAll( (ValueList) v );
         v = list;
      }
      this.value = v;
   }

   public Value( String value ) {
      this( TYPE_STRING );
      this.value = value;
   }

   public Value( int value ) {
      this( TYPE_INT );
      this.value = Integer.valueOf( value );
   }

   public Value( long value ) {
      this( TYPE_INT );
      this.value = Long.valueOf( value );
   }

   public Value( double value ) {
      this( TYPE_DOUBLE );
      this.value = Double.valueOf( value );
   }

   public Value( boolean value ) {
      this( TYPE_BOOLEAN );
      this.value = Boolean.valueOf( value );
   }

   /** The flag, as a value of the given type. */
   public Value( boolean value, byte type ) {
      this( type );
      this.value = Boolean.valueOf( value );
   }

   public Value( Date value ) {
      this( value, TYPE_DATE );
   }

   public Value( Date value, byte type ) {
      this( type );
      this.value = value == null ? null : new Date( value.getTime() );
   }

   public Value( DateTime value ) {
      this( value == null ? null : value.getTime(), TYPE_DATETIME );
   }

   /**
    * The time as a value of the type: as a date (TYPE_DATE) its day.
    */
   public Value( DateTime value, byte type ) {
      this( value == null ? null : value.getTime(), TYPE_DATETIME );
      convertTo( type );
   }

   /**
    * The number as a value of that type (a string, int or double value).
    */
   public Value( int value, byte type ) {
      this( type );
      if( type == TYPE_STRING || type == TYPE_TEXT ) {
         this.value = String.valueOf( value );
      }
      else if( type == TYPE_DOUBLE ) {
         this.value = Double.valueOf( value );
      }
      else {
         this.value = Integer.valueOf( value );
      }
   }

   /** A date value of the given day (empty for no day). */
   public Value( com.cyteto.v20.util.time.PureDate value ) {
      this( value == null || value.isNull() ? null : value.getDate(), TYPE_DATE );
   }

   /** The text read as a value of the given type. */
   public Value( String value, byte type ) {
      this( type );
      if( value == null ) {
         return;
      }
      if( type == TYPE_INT ) {
         this.value = Integer.valueOf( (int) Math.round( toDouble( value ) ) );
      }
      else if( type == TYPE_DOUBLE ) {
         this.value = Double.valueOf( toDouble( value ) );
      }
      else if( type == TYPE_BOOLEAN ) {
         this.value = Boolean.valueOf( toBoolean( value ) );
      }
      else if( type == TYPE_DATE || type == TYPE_DATETIME ) {
         // the forms DateTime writes, else d.M.yyyy; other text gives an empty date
         for( boolean fixedFormat : new boolean[] { false, true } ) {
            try {
               this.value = new com.cyteto.v20.util.DateTime( value, fixedFormat ).getTime();
               return;
            }
            catch( com.cyteto.v20.application.BsmException ex ) {
               ;
            }
         }
      }
      else {
         this.value = value;
      }
   }

   /** The number as a value of the given type. */
   public Value( double value, byte type ) {
      this( type );
      this.value = type == TYPE_INT ? (Object) Integer.valueOf( (int) Math.round( value ) ) : Double.valueOf( value );
   }

   /** A text value of the constant's name. */
   public Value( Enum<?> value ) {
      this( value.name() );
   }

   public Value( DocumentLink value ) {
      this( TYPE_DOCUMENT_LINK );
      this.value = value;
   }

   /** The link, as a value of the given type. */
   public Value( DocumentLink value, byte type ) {
      this( type );
      this.value = value;
   }

   /**
    * A link to the document.
    */
   public Value( Document document ) {
      this( document.createDocumentLink() );
   }

   /**
    * A list value; plain elements are wrapped with create.
    */
   public Value( Collection value ) {
      this( TYPE_COLLECTION );
      if( value != null ) {
         ValueList list = new ValueList();
         for( Iterator i = value.iterator(); i.hasNext(); ) {
            list.add( create( i.next() ) );
         }
         this.value = list;
      }
   }

   /**
    * The value converted to the type: a date or date-time keeps its point in time, a number, truth
    * value or text is read from the value; an empty value stays empty.
    */
   public Value( Value value, byte type ) {
      this( type );
      if( value == null || value.isNull() ) {
         return;
      }
      if( type == TYPE_DATE || type == TYPE_DATETIME ) {
         this.value = value.toDate();
      }
      else if( type == TYPE_DOUBLE ) {
         this.value = Double.valueOf( value.doubleValue() );
      }
      else if( type == TYPE_INT ) {
         this.value = Long.valueOf( value.longValue() );
      }
      else if( type == TYPE_BOOLEAN ) {
         this.value = Boolean.valueOf( value.booleanValue() );
      }
      else if( type == TYPE_STRING || type == TYPE_TEXT ) {
         this.value = value.stringValue();
      }
      else if( type == value.type ) {
         this.value = new Value( value ).value;
      }
      else {
         throw new IllegalArgumentException( "Cannot convert a " + typeName( value.type ) + " value to " + typeName( type ) );
      }
   }

   /**
    * An empty value of the type (a type code such as TYPE_STRING or TYPE_COLLECTION).
    */
   public static Value create( byte type ) {
      return new Value( type );
   }

   /**
    * Wraps a plain Java object in a value of the matching type.
    */
   public static Value create( Object object ) {
      if( object instanceof Value ) {
         return (Value) object;
      }
      if( object == null ) {
         return new Value( TYPE_STRING );
      }
      if( object instanceof String ) {
         return new Value( (String) object );
      }
      if( object instanceof Integer || object instanceof Short || object instanceof Byte ) {
         return new Value( ((Number) object).intValue() );
      }
      if( object instanceof Long ) {
         return new Value( ((Long) object).longValue() );
      }
      if( object instanceof Number ) {
         return new Value( ((Number) object).doubleValue() );
      }
      if( object instanceof Boolean ) {
         return new Value( ((Boolean) object).booleanValue() );
      }
      if( object instanceof Date ) {
         return new Value( (Date) object );
      }
      if( object instanceof DateTime ) {
         return new Value( (DateTime) object );
      }
      if( object instanceof DocumentLink ) {
         return new Value( (DocumentLink) object );
      }
      if( object instanceof Collection ) {
         return new Value( (Collection) object );
      }
      return new Value( object.toString() );
   }

   /**
    * Rounds a number value half up to the count of decimals, in place.
    */
   public void round( int decimals ) {
      if( value instanceof Number ) {
         setValue( Double.valueOf( round( doubleValue(), decimals ) ) );
      }
   }

   /**
    * Folds the other value into this one, in place: operation 0 adds (numbers are summed, an int
    * stays an int; texts are joined). An empty other value changes nothing.
    */
   public void apply( byte operation, Value other ) {
      if( other == null || other.isNull() ) {
         return;
      }
      if( type == TYPE_STRING || type == TYPE_TEXT ) {
         setValue( ( isNull() ? "" : stringValue() ) + other.stringValue() );
      }
      else if( type == TYPE_INT ) {
         setValue( Integer.valueOf( intValue() + other.intValue() ) );
      }
      else {
         setValue( Double.valueOf( doubleValue() + other.doubleValue() ) );
      }
   }

   /**
    * Replaces the content, keeping the type.
    */
   public void setValue( Object object ) {
      Value value = create( object );
      this.changed |= !equals( value );
      this.value = value.value;
   }

   /**
    * Whether the value was changed since it was read or last marked unchanged.
    */
   public boolean hasChanged() {
      return changed;
   }

   public void setUnchanged() {
      changed = false;
   }

   void markChanged() {
      changed = true;
   }

   public float floatValue() {
      return (float) doubleValue();
   }

   /**
    * The number written in the text, 0 when there is none.
    */
   public static double toDouble( String text ) {
      return new Value( text ).doubleValue();
   }

   /**
    * The colour as six hex digits (RRGGBB).
    */
   public static String toHex( java.awt.Color color ) {
      return String.format( "%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue() );
   }

   /**
    * The number written as hex digits (RRGGBB for a colour, with or without #).
    *
    * @throws NumberFormatException when the text holds no hex number
    */
   public static long parseHex( String text ) {
      String hex = text.trim().startsWith( "#" ) ? text.trim().substring( 1 ) : text.trim();
      return Long.parseLong( hex, 16 );
   }

   /**
    * The colour the value holds as hex digits, or null.
    */
   public java.awt.Color colorValue() {
      try {
         return stringValue() == null ? null : new java.awt.Color( (int) parseHex( stringValue() ) );
      }
      catch( NumberFormatException ex ) {
         return null;
      }
   }

   /**
    * The name of a value type: STRING, INTEGER, FLOAT, BOOLEAN, DATE, DATETIME, TEXT, COLLECTION,
    * DOCUMENT_LINK.
    */
   public static String typeName( byte type ) {
      String[] names = { "STRING", "INTEGER", "FLOAT", "BOOLEAN", "DATE", "DATETIME", "TEXT", "COLLECTION", "DOCUMENT_LINK" };
      return type >= 0 && type < names.length ? names[type] : "UNKNOWN";
   }

   /**
    * The number rounded to the given count of decimals (half up).
    */
   public static double round( double value, int decimals ) {
      if( Double.isNaN( value ) || Double.isInfinite( value ) ) {
         return value;
      }
      return new java.math.BigDecimal( Double.toString( value ) )
         .setScale( decimals, java.math.BigDecimal.ROUND_HALF_UP ).doubleValue();
   }

   /**
    * "1" and "true" (any case) are true, everything else false.
    */
   public static boolean toBoolean( String text ) {
      return text != null && (text.trim().equals( "1" ) || text.trim().equalsIgnoreCase( "true" ));
   }

   public byte getType() {
      return type;
   }

   public boolean isNull() {
      return value == null;
   }

   /**
    * The content as a plain Java object (String, Number, Boolean, Date, DocumentLink, ValueList).
    */
   public Object getObject() {
      return value;
   }

   public String stringValue() {
      if( value == null ) {
         return null;
      }
      // a date as the host writes it, which dateValue reads back
      if( value instanceof Date ) {
         DateTime date = new DateTime( (Date) value );
         return type == TYPE_DATE ? date.getDateString() : date.getDateTimeString();
      }
      if( value instanceof Double ) {
         double d = ((Double) value).doubleValue();
         if( d == Math.rint( d ) && !Double.isInfinite( d ) ) {
            return String.valueOf( (long) d );
         }
      }
      return value.toString();
   }

   public double doubleValue() {
      if( value instanceof Number ) {
         return ((Number) value).doubleValue();
      }
      if( value instanceof Boolean ) {
         return ((Boolean) value).booleanValue() ? 1 : 0;
      }
      if( value instanceof Date ) {
         return ((Date) value).getTime();
      }
      if( value instanceof String ) {
         try {
            return Double.parseDouble( ((String) value).trim().replace( ',', '.' ) );
         }
         catch( NumberFormatException ex ) {
            return 0;
         }
      }
      return 0;
   }

   /** The whole part of the number (7.9 gives 7), as Java's int conversion. */
   public int intValue() {
      return (int) doubleValue();
   }

   public long longValue() {
      if( value instanceof Number && !(value instanceof Double) ) {
         return ((Number) value).longValue();
      }
      return Math.round( doubleValue() );
   }

   public boolean booleanValue() {
      if( value instanceof Boolean ) {
         return ((Boolean) value).booleanValue();
      }
      if( value instanceof Number ) {
         return ((Number) value).doubleValue() != 0;
      }
      if( value instanceof String ) {
         String s = ((String) value).trim();
         return s.equals( "1" ) || s.equalsIgnoreCase( "true" );
      }
      return false;
   }

   /**
    * The date (with its time of day), or null when empty.
    */
   public DateTime dateValue() {
      Date date = toDate();
      return date == null ? null : new DateTime( date );
   }

   /** The time (a date with its time of day), as dateValue. */
   public DateTime timeValue() {
      return dateValue();
   }

   /**
    * The same as dateValue.
    */
   public DateTime dateTimeValue() {
      return dateValue();
   }

   private Date toDate() {
      if( value instanceof Date ) {
         return new Date( ((Date) value).getTime() );
      }
      if( value instanceof Number && ((Number) value).longValue() != 0 ) {
         return new Date( ((Number) value).longValue() );
      }
      if( value instanceof String ) {
         // a date and/or time written as text (d.M.yyyy, H:mm, or as DateTime's getDateTimeString and
         // getDateString write it): a time alone lies on 1.1.1970
         for( java.text.DateFormat format : new java.text.DateFormat[] { new java.text.SimpleDateFormat( "d.M.yyyy H:mm:ss" ),
               new java.text.SimpleDateFormat( "d.M.yyyy H:mm" ), new java.text.SimpleDateFormat( "d.M.yyyy" ),
               new java.text.SimpleDateFormat( "H:mm:ss" ), new java.text.SimpleDateFormat( "H:mm" ),
               java.text.DateFormat.getDateTimeInstance( java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT ),
               java.text.DateFormat.getDateInstance( java.text.DateFormat.MEDIUM ) } ) {
            format.setLenient( false );
            java.text.ParsePosition position = new java.text.ParsePosition( 0 );
            Date date = format.parse( ((String) value).trim(), position );
            if( date != null && position.getIndex() == ((String) value).trim().length() ) {
               return date;
            }
         }
         // the default locale's forms the host's DateTime writes (getDateTimeString, getDateString)
         try {
            return new DateTime( (String) value, false ).getTime();
         }
         catch( com.cyteto.v20.application.BsmException ex ) {
            return null;
         }
      }
      return null;
   }

   public DocumentLink documentLinkValue() {
      if( value instanceof String && ( (String) value ).startsWith( "^.|" ) ) {
         // a link written as the host's link text
         try {
            return new DocumentLink( (String) value );
         }
         catch( MalformedDocumentLinkException ex ) {
            return null;
         }
      }
      return value instanceof DocumentLink ? (DocumentLink) value : null;
   }

   /**
    * The list content; an empty list value gives an empty list.
    */
   public ValueList collectionValue() {
      if( value instanceof ValueList ) {
         return (ValueList) value;
      }
      ValueList list = new ValueList();
      if( type == TYPE_COLLECTION ) {
         value = list;
      }
      else if( value != null ) {
         list.add( this );
      }
      return list;
   }

   /**
    * Whether this value stands to the other as the operator number says: 0 =, 1 !=, 2 <, 3 <=,
    * 4 >, 5 >=.
    */
   public boolean compareTo( byte operator, Value other ) {
      switch( operator ) {
         case 0:
            return equals( other );
         case 1:
            return !equals( other );
         case 2:
            return compareTo( other ) < 0;
         case 3:
            return compareTo( other ) <= 0;
         case 4:
            return compareTo( other ) > 0;
         case 5:
            return compareTo( other ) >= 0;
         default:
            throw new IllegalArgumentException( "Unknown comparison " + operator );
      }
   }

   public int compareTo( Object o ) {
      Value other = (Value) o;
      if( isNull() || other.isNull() ) {
         return isNull() ? (other.isNull() ? 0 : -1) : 1;
      }
      if( value instanceof Number && other.value instanceof Number
          || value instanceof Boolean || value instanceof Date ) {
         return Double.compare( doubleValue(), other.doubleValue() );
      }
      return stringValue().compareTo( other.stringValue() );
   }

   /** The value itself (a document field read with get is its value). */
   public Value getValue() {
      return this;
   }

   public boolean equals( Object o ) {
      if( !(o instanceof Value) ) {
         return false;
      }
      Value other = (Value) o;
      if( isNull() || other.isNull() ) {
         return isNull() && other.isNull();
      }
      if( value instanceof Number || value instanceof Date || value instanceof Boolean ) {
         return compareTo( other ) == 0;
      }
      return value.equals( other.value ) || stringValue().equals( other.stringValue() );
   }

   public int hashCode() {
      if( value == null ) {
         return 0;
      }
      if( value instanceof Number || value instanceof Date || value instanceof Boolean ) {
         return Double.valueOf( doubleValue() ).hashCode();
      }
      return stringValue().hashCode();
   }

   public String toString() {
      return value == null ? "" : stringValue();
   }

   /**
    * The whole number in the text (a decimal part is cut off); 0 for null, an empty text or no
    * number.
    */
   public static int toInt( String text ) {
      if( text == null || text.trim().isEmpty() ) {
         return 0;
      }
      try {
         return (int) Double.parseDouble( text.trim() );
      } catch( NumberFormatException ex ) {
         return 0;
      }
   }

}
