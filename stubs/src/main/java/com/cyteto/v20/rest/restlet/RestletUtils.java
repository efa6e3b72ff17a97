// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): reading
// request bodies (JSON or XML into nested beans) and writing replies as JSON or XML.
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.bean.converter.JsonDateTimeConverter;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestletUtils {

   private static final JsonDateTimeConverter DATES = new JsonDateTimeConverter( false );

   public static boolean isTrue( String value ) {
      if( value == null ) {
         return false;
      }
      String v = value.trim().toLowerCase();
      return v.equals( "true" ) || v.equals( "1" ) || v.equals( "yes" ) || v.equals( "on" );
   }

   /** Answers are not cached and may be read by pages of other origins. */
   public static void makeResponseHeaders( ServerResource resource ) {
      resource.getResponse().getHeaders().add( "Cache-Control", "no-cache" );
      resource.getResponse().getHeaders().add( "Access-Control-Allow-Origin", "*" );
   }

   /**
    * The body as nested beans: a JSON object or an XML element with child elements becomes a
    * LazyDynaBean, a JSON array or repeated XML elements a list, anything else its text (JSON
    * numbers and booleans keep their type). The body is read in the given encoding (UTF-8 when
    * null).
    */
   public static Object getData2( Representation entity, String encoding ) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      entity.write( bytes );
      String text = new String( bytes.toByteArray(), encoding == null ? "UTF-8" : encoding ).trim();
      if( text.isEmpty() ) {
         return new LazyDynaBean();
      }
      if( text.startsWith( "<" ) ) {
         return parseXml( text );
      }
      return toBeans( new JsonParser( text ).parseDocument() );
   }

   private static Object toBeans( Object json ) {
      if( json instanceof Map ) {
         LazyDynaBean bean = new LazyDynaBean();
         for( Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet() ) {
            Object value = toBeans( entry.getValue() );
            if( value != null ) {
               bean.set( (String) entry.getKey(), value );
            }
         }
         return bean;
      }
      if( json instanceof List ) {
         List<Object> list = new ArrayList<Object>();
         for( Object o : (List<?>) json ) {
            list.add( toBeans( o ) );
         }
         return list;
      }
      return json;
   }

   static Object parseXml( String text ) throws IOException {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setExpandEntityReferences( false );
         factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
         Element root = factory.newDocumentBuilder()
            .parse( new ByteArrayInputStream( text.getBytes( "UTF-8" ) ) ).getDocumentElement();
         return fromElement( root );
      } catch( IOException ex ) {
         throw ex;
      } catch( Exception ex ) {
         throw new IOException( "Invalid XML: " + ex.getMessage(), ex );
      }
   }

   private static Object fromElement( Element element ) {
      List<Element> children = new ArrayList<Element>();
      NodeList nodes = element.getChildNodes();
      for( int i = 0; i < nodes.getLength(); i++ ) {
         if( nodes.item( i ).getNodeType() == Node.ELEMENT_NODE ) {
            children.add( (Element) nodes.item( i ) );
         }
      }
      if( children.isEmpty() ) {
         return element.getTextContent();
      }
      boolean list = children.size() > 1;
      for( Element child : children ) {
         list = list && child.getTagName().equals( children.get( 0 ).getTagName() );
      }
      if( list || (children.size() == 1 && children.get( 0 ).getTagName().equals( "value" )) ) {
         List<Object> values = new ArrayList<Object>();
         for( Element child : children ) {
            values.add( fromElement( child ) );
         }
         return values;
      }
      LazyDynaBean bean = new LazyDynaBean();
      for( Element child : children ) {
         bean.set( child.getTagName(), fromElement( child ) );
      }
      return bean;
   }

   /** The reply as a tree of maps, lists and plain values. */
   static Map<String, Object> describeReply( Reply<?> reply ) {
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      map.put( "statusCode", reply.getStatusCode() == null ? null : reply.getStatusCode().name() );
      map.put( "message", reply.getMessage() );
      for( PropertyDescriptor property : PropertyUtils.getPropertyDescriptors( reply ) ) {
         String name = property.getName();
         if( property.getReadMethod() == null || property.getReadMethod().getDeclaringClass() == Reply.class
            || property.getReadMethod().getDeclaringClass() == Object.class ) {
            continue;
         }
         try {
            Object value = property.getReadMethod().invoke( reply );
            if( value != null ) {
               map.put( name, plain( value ) );
            }
         } catch( Exception ex ) {
            map.put( name, String.valueOf( ex ) );
         }
      }
      List<Object> entries = new ArrayList<Object>();
      for( Object entry : reply.getEntries() ) {
         entries.add( plain( entry ) );
      }
      map.put( "entries", entries );
      return map;
   }

   /** A value as maps (beans), lists and strings, numbers and booleans. */
   static Object plain( Object value ) {
      if( value == null || value instanceof String || value instanceof Number || value instanceof Boolean ) {
         return value;
      }
      if( value instanceof Enum ) {
         return ((Enum<?>) value).name();
      }
      if( value instanceof Character || value instanceof Class ) {
         return value.toString();
      }
      String date = DATES.format( value );
      if( date != null ) {
         return date;
      }
      if( value instanceof Map ) {
         Map<String, Object> map = new LinkedHashMap<String, Object>();
         for( Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet() ) {
            map.put( String.valueOf( entry.getKey() ), plain( entry.getValue() ) );
         }
         return map;
      }
      if( value instanceof Collection ) {
         List<Object> list = new ArrayList<Object>();
         for( Object o : (Collection<?>) value ) {
            list.add( plain( o ) );
         }
         return list;
      }
      if( value.getClass().isArray() ) {
         List<Object> list = new ArrayList<Object>();
         for( int i = 0; i < Array.getLength( value ); i++ ) {
            list.add( plain( Array.get( value, i ) ) );
         }
         return list;
      }
      if( value instanceof DynaBean ) {
         DynaBean bean = (DynaBean) value;
         Map<String, Object> map = new LinkedHashMap<String, Object>();
         for( DynaProperty property : bean.getDynaClass().getDynaProperties() ) {
            Object v = bean.get( property.getName() );
            if( v != null ) {
               map.put( property.getName(), plain( v ) );
            }
         }
         return map;
      }
      if( value.getClass().getName().startsWith( "java." ) ) {
         return value.toString();
      }
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      for( PropertyDescriptor property : PropertyUtils.getPropertyDescriptors( value ) ) {
         if( property.getReadMethod() == null || property.getName().equals( "class" )
            || property.getName().equals( "metaClass" ) ) {
            continue;
         }
         try {
            Object v = property.getReadMethod().invoke( value );
            if( v != null ) {
               map.put( property.getName(), plain( v ) );
            }
         } catch( Exception ex ) {
            // a getter that fails is left out
         }
      }
      return map;
   }

   public static String toJson( Reply<?> reply ) {
      StringBuilder out = new StringBuilder();
      writeJson( describeReply( reply ), out );
      return out.toString();
   }

   static void writeJson( Object value, StringBuilder out ) {
      if( value == null ) {
         out.append( "null" );
      } else if( value instanceof Map ) {
         out.append( '{' );
         boolean first = true;
         for( Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet() ) {
            if( !first ) {
               out.append( ',' );
            }
            first = false;
            writeString( String.valueOf( entry.getKey() ), out );
            out.append( ':' );
            writeJson( entry.getValue(), out );
         }
         out.append( '}' );
      } else if( value instanceof List ) {
         out.append( '[' );
         boolean first = true;
         for( Object o : (List<?>) value ) {
            if( !first ) {
               out.append( ',' );
            }
            first = false;
            writeJson( o, out );
         }
         out.append( ']' );
      } else if( value instanceof Number || value instanceof Boolean ) {
         out.append( value );
      } else {
         writeString( value.toString(), out );
      }
   }

   private static void writeString( String s, StringBuilder out ) {
      out.append( '"' );
      for( int i = 0; i < s.length(); i++ ) {
         char c = s.charAt( i );
         switch( c ) {
            case '"': out.append( "\\\"" ); break;
            case '\\': out.append( "\\\\" ); break;
            case '\n': out.append( "\\n" ); break;
            case '\r': out.append( "\\r" ); break;
            case '\t': out.append( "\\t" ); break;
            default:
               if( c < 0x20 ) {
                  out.append( String.format( "\\u%04x", (int) c ) );
               } else {
                  out.append( c );
               }
         }
      }
      out.append( '"' );
   }

   public static String toXml( Reply<?> reply ) {
      StringBuilder out = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
      Map<String, Object> map = describeReply( reply );
      String entryName = reply.getEntityClass() == null ? "entry" : reply.getEntityClass().getSimpleName();
      out.append( "<reply" );
      if( reply.getSchemaBaseUrl() != null ) {
         out.append( " schemaBaseUrl=\"" ).append( escape( reply.getSchemaBaseUrl() ) ).append( '"' );
      }
      out.append( '>' );
      for( Map.Entry<String, Object> entry : map.entrySet() ) {
         if( entry.getKey().equals( "entries" ) ) {
            out.append( "<entries>" );
            for( Object o : (List<?>) entry.getValue() ) {
               writeXml( entryName, o, out );
            }
            out.append( "</entries>" );
         } else if( entry.getValue() != null ) {
            writeXml( entry.getKey(), entry.getValue(), out );
         }
      }
      out.append( "</reply>" );
      return out.toString();
   }

   private static void writeXml( String name, Object value, StringBuilder out ) {
      out.append( '<' ).append( name ).append( '>' );
      if( value instanceof Map ) {
         for( Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet() ) {
            if( entry.getValue() != null ) {
               writeXml( String.valueOf( entry.getKey() ), entry.getValue(), out );
            }
         }
      } else if( value instanceof List ) {
         for( Object o : (List<?>) value ) {
            writeXml( "value", o, out );
         }
      } else if( value != null ) {
         out.append( escape( value.toString() ) );
      }
      out.append( "</" ).append( name ).append( '>' );
   }

   private static String escape( String s ) {
      return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
   }

   /** A small JSON reader: objects become maps, arrays lists. */
   static class JsonParser {

      private final String text;
      private int pos;

      JsonParser( String text ) {
         this.text = text;
      }

      Object parseDocument() throws IOException {
         Object value = parseValue();
         skipSpace();
         if( pos < text.length() ) {
            throw error( "unexpected text" );
         }
         return value;
      }

      private IOException error( String what ) {
         return new IOException( "Invalid JSON at " + pos + ": " + what );
      }

      private void skipSpace() {
         while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
            pos++;
         }
      }

      private Object parseValue() throws IOException {
         skipSpace();
         if( pos >= text.length() ) {
            throw error( "value expected" );
         }
         char c = text.charAt( pos );
         if( c == '{' ) {
            pos++;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            skipSpace();
            if( peek( '}' ) ) {
               return map;
            }
            do {
               skipSpace();
               if( pos >= text.length() || text.charAt( pos ) != '"' ) {
                  throw error( "name expected" );
               }
               String name = parseString();
               skipSpace();
               expect( ':' );
               map.put( name, parseValue() );
               skipSpace();
            } while( peek( ',' ) );
            expect( '}' );
            return map;
         }
         if( c == '[' ) {
            pos++;
            List<Object> list = new ArrayList<Object>();
            skipSpace();
            if( peek( ']' ) ) {
               return list;
            }
            do {
               list.add( parseValue() );
               skipSpace();
            } while( peek( ',' ) );
            expect( ']' );
            return list;
         }
         if( c == '"' ) {
            return parseString();
         }
         if( text.startsWith( "true", pos ) ) {
            pos += 4;
            return Boolean.TRUE;
         }
         if( text.startsWith( "false", pos ) ) {
            pos += 5;
            return Boolean.FALSE;
         }
         if( text.startsWith( "null", pos ) ) {
            pos += 4;
            return null;
         }
         int start = pos;
         while( pos < text.length() && "+-0123456789.eE".indexOf( text.charAt( pos ) ) >= 0 ) {
            pos++;
         }
         String number = text.substring( start, pos );
         if( number.isEmpty() ) {
            throw error( "value expected" );
         }
         try {
            if( number.contains( "." ) || number.contains( "e" ) || number.contains( "E" ) ) {
               return Double.valueOf( number );
            }
            long l = Long.parseLong( number );
            return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) Integer.valueOf( (int) l ) : (Object) Long.valueOf( l );
         } catch( NumberFormatException ex ) {
            throw error( "bad number " + number );
         }
      }

      private boolean peek( char c ) {
         if( pos < text.length() && text.charAt( pos ) == c ) {
            pos++;
            return true;
         }
         return false;
      }

      private void expect( char c ) throws IOException {
         skipSpace();
         if( !peek( c ) ) {
            throw error( "'" + c + "' expected" );
         }
      }

      private String parseString() throws IOException {
         pos++;
         StringBuilder s = new StringBuilder();
         while( pos < text.length() ) {
            char c = text.charAt( pos++ );
            if( c == '"' ) {
               return s.toString();
            }
            if( c == '\\' ) {
               if( pos >= text.length() ) {
                  break;
               }
               char e = text.charAt( pos++ );
               switch( e ) {
                  case 'n': s.append( '\n' ); break;
                  case 'r': s.append( '\r' ); break;
                  case 't': s.append( '\t' ); break;
                  case 'b': s.append( '\b' ); break;
                  case 'f': s.append( '\f' ); break;
                  case 'u':
                     if( pos + 4 > text.length() ) {
                        throw error( "bad escape" );
                     }
                     s.append( (char) Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
                     pos += 4;
                     break;
                  default: s.append( e );
               }
            } else {
               s.append( c );
            }
         }
         throw error( "unterminated string" );
      }
   }

}
