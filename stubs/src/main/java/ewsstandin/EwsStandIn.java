// Stand-in for the Exchange server (its EWS endpoint), which is not available here.
package ewsstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the Exchange server: a small EWS endpoint (SOAP over HTTP, Basic authentication)
 * keeping one calendar per mailbox in memory. It answers the operations the sync service's EWS
 * client sends: GetFolder (a mailbox's calendar), FindItem with a CalendarView, GetItem, CreateItem,
 * UpdateItem (SetItemField/DeleteItemField) and DeleteItem, for calendar items with subject, start,
 * end, organizer and required attendees.
 *
 * Start: java ewsstandin.EwsStandIn PORT USER:PASSWORD MAILBOX[,MAILBOX...]
 * (endpoint http://localhost:PORT/EWS/Exchange.asmx).
 */
public class EwsStandIn implements HttpHandler {

   static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
   static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
   static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

   private HttpServer server;
   private Map<String, String> users = new HashMap<String, String>();
   /** mailbox (lower case) -> item id -> item */
   private Map<String, Map<String, CalendarItem>> calendars = new LinkedHashMap<String, Map<String, CalendarItem>>();
   private int nextId = 1;


   public EwsStandIn( int port ) throws Exception {
      server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
      server.createContext( "/EWS/Exchange.asmx", this );
   }


   public static void main( String[] args ) throws Exception {
      EwsStandIn ews = new EwsStandIn( Integer.parseInt( args[0] ) );
      String[] user = args[1].split( ":", 2 );
      ews.addUser( user[0], user[1] );
      for( String mailbox : args[2].split( "," ) ) {
         ews.addMailbox( mailbox.trim() );
      }
      ews.start();
      System.out.println( "EWS stand-in at " + ews.getUrl() );
   }


   public void addUser( String user, String password ) {
      users.put( user.toLowerCase(), password );
   }


   public synchronized void addMailbox( String mailbox ) {
      calendars.put( mailbox.toLowerCase(), new LinkedHashMap<String, CalendarItem>() );
   }


   public String getUrl() {
      return "http://localhost:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
   }


   public void start() {
      server.start();
   }


   public void stop() {
      server.stop( 0 );
   }


   @Override
   public void handle( HttpExchange exchange ) {
      try {
         byte[] request = read( exchange.getRequestBody() );
         if( !authorized( exchange.getRequestHeaders().getFirst( "Authorization" ) ) ) {
            exchange.getResponseHeaders().add( "WWW-Authenticate", "Basic realm=\"EWS\"" );
            reply( exchange, 401, "Unauthorized" );
            return;
         }
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware( true );
         Document doc = factory.newDocumentBuilder().parse( new ByteArrayInputStream( request ) );
         Element body = child( doc.getDocumentElement(), SOAP, "Body" );
         Element operation = firstChild( body );
         String response;
         synchronized( this ) {
            response = operate( operation );
         }
         reply( exchange, 200, envelope( response ) );
      } catch( Exception ex ) {
         ex.printStackTrace();
         try {
            reply( exchange, 500, fault( String.valueOf( ex ) ) );
         } catch( Exception e ) {
            e.printStackTrace();
         }
      }
   }


   private String operate( Element operation ) throws Exception {
      String name = operation.getLocalName();
      StringBuilder out = new StringBuilder();
      out.append( "<m:" ).append( name ).append( "Response>" ).append( "<m:ResponseMessages>" );
      String message = name + "ResponseMessage";
      if( name.equals( "GetFolder" ) ) {
         for( Element id : children( child( operation, M, "FolderIds" ) ) ) {
            // Only calendar folders are known here. Any other distinguished folder, or a calendar
            // DistinguishedFolderId without a Mailbox (which Exchange takes as the caller's own
            // mailbox), gets ErrorNonExistentMailbox.
            String mailbox = mailboxOf( id );
            if( mailbox == null ) {
               error( out, message, "ErrorNonExistentMailbox", "No mailbox with that address." );
            } else {
               success( out, message ).append( "<m:Folders><t:CalendarFolder>" )
                  .append( "<t:FolderId Id=\"" ).append( esc( folderId( mailbox ) ) ).append( "\" ChangeKey=\"1\"/>" )
                  .append( "<t:DisplayName>Calendar</t:DisplayName>" )
                  .append( "<t:TotalCount>" ).append( calendars.get( mailbox ).size() ).append( "</t:TotalCount>" )
                  .append( "<t:ChildFolderCount>0</t:ChildFolderCount>" )
                  .append( "</t:CalendarFolder></m:Folders>" );
               end( out, message );
            }
         }
      } else if( name.equals( "FindItem" ) ) {
         // Exchange expands recurring series into their occurrences within a CalendarView and
         // honours MaxEntriesReturned. Here each stored item is tested once against the range, the
         // count is never limited, and IncludesLastItemInRange is always true.
         Element view = child( operation, M, "CalendarView" );
         Date from = parseDate( view.getAttribute( "StartDate" ) );
         Date to = parseDate( view.getAttribute( "EndDate" ) );
         for( Element id : children( child( operation, M, "ParentFolderIds" ) ) ) {
            String mailbox = mailboxOf( id );
            if( mailbox == null ) {
               error( out, message, "ErrorFolderNotFound", "The specified folder could not be found." );
               continue;
            }
            List<CalendarItem> found = new ArrayList<CalendarItem>();
            for( CalendarItem item : calendars.get( mailbox ).values() ) {
               if( item.start.before( to ) && item.end.after( from ) ) {
                  found.add( item );
               }
            }
            success( out, message ).append( "<m:RootFolder TotalItemsInView=\"" ).append( found.size() )
               .append( "\" IncludesLastItemInRange=\"true\"><t:Items>" );
            for( CalendarItem item : found ) {
               write( out, item );
            }
            out.append( "</t:Items></m:RootFolder>" );
            end( out, message );
         }
      } else if( name.equals( "GetItem" ) ) {
         for( Element id : children( child( operation, M, "ItemIds" ) ) ) {
            CalendarItem item = find( id.getAttribute( "Id" ) );
            if( item == null ) {
               error( out, message, "ErrorItemNotFound", "The specified object was not found in the store." );
            } else {
               success( out, message ).append( "<m:Items>" );
               write( out, item );
               out.append( "</m:Items>" );
               end( out, message );
            }
         }
      } else if( name.equals( "CreateItem" ) ) {
         Element folder = child( operation, M, "SavedItemFolderId" );
         String mailbox = folder == null ? null : mailboxOf( firstChild( folder ) );
         for( Element element : children( child( operation, M, "Items" ) ) ) {
            if( mailbox == null ) {
               error( out, message, "ErrorFolderNotFound", "The specified folder could not be found." );
               continue;
            }
            // SendMeetingInvitations is ignored here. Nothing is sent, and the item exists only in
            // the saving mailbox's calendar, whereas Exchange sends invitations to the attendees.
            CalendarItem item = new CalendarItem();
            item.id = "AAMk" + ( nextId++ );
            item.mailbox = mailbox;
            item.organizer = mailbox;
            item.subject = "";
            for( Element property : children( element ) ) {
               set( item, property );
            }
            if( item.start == null || item.end == null ) {
               error( out, message, "ErrorInvalidPropertySet", "Start and End are required." );
               continue;
            }
            item.lastModified = now();
            calendars.get( mailbox ).put( item.id, item );
            success( out, message ).append( "<m:Items><t:CalendarItem>" ).append( itemId( item ) )
               .append( "</t:CalendarItem></m:Items>" );
            end( out, message );
         }
      } else if( name.equals( "UpdateItem" ) ) {
         for( Element change : children( child( operation, M, "ItemChanges" ) ) ) {
            // The ChangeKey sent in the request is not compared with the stored one, so no update
            // is ever refused as a conflict and ConflictResults always counts 0.
            CalendarItem item = find( child( change, T, "ItemId" ).getAttribute( "Id" ) );
            if( item == null ) {
               error( out, message, "ErrorItemNotFound", "The specified object was not found in the store." );
               continue;
            }
            for( Element update : children( child( change, T, "Updates" ) ) ) {
               if( update.getLocalName().equals( "SetItemField" ) ) {
                  // Every property under the CalendarItem element is applied and the FieldURI is
                  // not read. Exchange sets only the single field that the FieldURI names.
                  for( Element e : children( update ) ) {
                     if( e.getLocalName().equals( "CalendarItem" ) ) {
                        for( Element property : children( e ) ) {
                           set( item, property );
                        }
                     }
                  }
               } else if( update.getLocalName().equals( "DeleteItemField" ) ) {
                  String field = child( update, T, "FieldURI" ).getAttribute( "FieldURI" );
                  // Only these two fields are cleared. Any other FieldURI is answered with success
                  // and changes nothing, unlike Exchange.
                  if( field.equals( "calendar:RequiredAttendees" ) ) {
                     item.attendees.clear();
                  } else if( field.equals( "item:Subject" ) ) {
                     item.subject = "";
                  }
               }
            }
            item.changeKey++;
            item.lastModified = now();
            success( out, message ).append( "<m:Items><t:CalendarItem>" ).append( itemId( item ) )
               .append( "</t:CalendarItem></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>" );
            end( out, message );
         }
      } else if( name.equals( "DeleteItem" ) ) {
         for( Element id : children( child( operation, M, "ItemIds" ) ) ) {
            CalendarItem item = find( id.getAttribute( "Id" ) );
            if( item == null ) {
               error( out, message, "ErrorItemNotFound", "The specified object was not found in the store." );
            } else {
               // DeleteType and SendMeetingCancellations are ignored here. The item is removed
               // outright and no cancellation is sent.
               calendars.get( item.mailbox ).remove( item.id );
               success( out, message );
               end( out, message );
            }
         }
      } else {
         error( out, message, "ErrorInvalidRequest", "Operation " + name + " is not supported." );
      }
      out.append( "</m:ResponseMessages></m:" ).append( name ).append( "Response>" );
      return out.toString();
   }


   private void set( CalendarItem item, Element property ) throws Exception {
      String name = property.getLocalName();
      if( name.equals( "Subject" ) ) {
         item.subject = property.getTextContent();
      } else if( name.equals( "Start" ) ) {
         item.start = parseDate( property.getTextContent() );
      } else if( name.equals( "End" ) ) {
         item.end = parseDate( property.getTextContent() );
      } else if( name.equals( "RequiredAttendees" ) ) {
         item.attendees.clear();
         for( Element attendee : children( property ) ) {
            Element address = child( child( attendee, T, "Mailbox" ), T, "EmailAddress" );
            item.attendees.add( address.getTextContent() );
         }
      }
   }


   /**
    * Every item is written with the same fixed properties, whatever Shape the request asks for,
    * unlike Exchange. Each attendee's ResponseType is always Unknown, where Exchange reports the
    * attendee's reply, and Name simply repeats the address.
    */
   private void write( StringBuilder out, CalendarItem item ) {
      out.append( "<t:CalendarItem>" ).append( itemId( item ) )
         .append( "<t:ParentFolderId Id=\"" ).append( esc( folderId( item.mailbox ) ) ).append( "\" ChangeKey=\"1\"/>" )
         .append( "<t:ItemClass>IPM.Appointment</t:ItemClass>" )
         .append( "<t:Subject>" ).append( esc( item.subject ) ).append( "</t:Subject>" )
         .append( "<t:LastModifiedTime>" ).append( formatDate( item.lastModified ) ).append( "</t:LastModifiedTime>" )
         .append( "<t:Start>" ).append( formatDate( item.start ) ).append( "</t:Start>" )
         .append( "<t:End>" ).append( formatDate( item.end ) ).append( "</t:End>" )
         .append( "<t:IsMeeting>" ).append( !item.attendees.isEmpty() ).append( "</t:IsMeeting>" )
         .append( "<t:CalendarItemType>Single</t:CalendarItemType>" )
         .append( "<t:Organizer>" ).append( mailbox( item.organizer ) ).append( "</t:Organizer>" )
         .append( "<t:RequiredAttendees>" );
      for( String attendee : item.attendees ) {
         out.append( "<t:Attendee>" ).append( mailbox( attendee ) )
            .append( "<t:ResponseType>Unknown</t:ResponseType></t:Attendee>" );
      }
      out.append( "</t:RequiredAttendees>" )
         .append( "<t:AppointmentState>" ).append( item.attendees.isEmpty() ? 0 : 1 ).append( "</t:AppointmentState>" )
         .append( "</t:CalendarItem>" );
   }


   private static String mailbox( String address ) {
      return "<t:Mailbox><t:Name>" + esc( address ) + "</t:Name><t:EmailAddress>" + esc( address )
         + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType><t:MailboxType>Mailbox</t:MailboxType></t:Mailbox>";
   }


   private static String itemId( CalendarItem item ) {
      return "<t:ItemId Id=\"" + esc( item.id ) + "\" ChangeKey=\"" + item.changeKey + "\"/>";
   }


   private CalendarItem find( String id ) {
      for( Map<String, CalendarItem> calendar : calendars.values() ) {
         if( calendar.containsKey( id ) ) {
            return calendar.get( id );
         }
      }
      return null;
   }


   /**
    * The mailbox of a DistinguishedFolderId "calendar" (with a Mailbox) or of a FolderId this
    * server handed out; null when unknown.
    */
   private String mailboxOf( Element folder ) {
      String mailbox = null;
      if( folder.getLocalName().equals( "DistinguishedFolderId" ) && folder.getAttribute( "Id" ).equals( "calendar" ) ) {
         Element box = child( folder, T, "Mailbox" );
         mailbox = box == null ? null : child( box, T, "EmailAddress" ).getTextContent().toLowerCase();
      } else if( folder.getLocalName().equals( "FolderId" ) && folder.getAttribute( "Id" ).startsWith( "calendar:" ) ) {
         mailbox = folder.getAttribute( "Id" ).substring( "calendar:".length() );
      }
      return mailbox != null && calendars.containsKey( mailbox ) ? mailbox : null;
   }


   private static String folderId( String mailbox ) {
      return "calendar:" + mailbox;
   }


   /**
    * Any user who passes Basic authentication can reach every mailbox here, and the domain before
    * a backslash is dropped unchecked. Exchange checks the account's domain and its rights on each
    * mailbox, and also accepts NTLM.
    */
   private boolean authorized( String header ) {
      if( header == null || !header.startsWith( "Basic " ) ) {
         return false;
      }
      String[] credentials = new String( Base64.getDecoder().decode( header.substring( 6 ).trim() ),
         StandardCharsets.UTF_8 ).split( ":", 2 );
      String user = credentials[0];
      // a user name may come as DOMAIN\\user
      user = user.substring( user.lastIndexOf( '\\' ) + 1 ).toLowerCase();
      return credentials.length == 2 && credentials[1].equals( users.get( user ) );
   }


   private static StringBuilder success( StringBuilder out, String message ) {
      return out.append( "<m:" ).append( message ).append( " ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" );
   }


   private static void error( StringBuilder out, String message, String code, String text ) {
      out.append( "<m:" ).append( message ).append( " ResponseClass=\"Error\"><m:MessageText>" ).append( esc( text ) )
         .append( "</m:MessageText><m:ResponseCode>" ).append( code )
         .append( "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>" );
      end( out, message );
   }


   private static void end( StringBuilder out, String message ) {
      out.append( "</m:" ).append( message ).append( ">" );
   }


   private static String envelope( String body ) {
      return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header>"
         + "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"2\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\""
         + " Version=\"Exchange2010_SP2\" xmlns:h=\"" + T + "\"/></s:Header><s:Body xmlns:m=\"" + M + "\" xmlns:t=\"" + T
         + "\">" + body + "</s:Body></s:Envelope>";
   }


   private static String fault( String text ) {
      return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault>"
         + "<faultcode>s:Server</faultcode><faultstring>" + esc( text ) + "</faultstring></s:Fault></s:Body></s:Envelope>";
   }


   private static void reply( HttpExchange exchange, int code, String text ) throws Exception {
      byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
      exchange.getResponseHeaders().add( "Content-Type", code == 200 || code == 500 ? "text/xml; charset=utf-8" : "text/plain" );
      exchange.sendResponseHeaders( code, bytes.length );
      OutputStream out = exchange.getResponseBody();
      out.write( bytes );
      out.close();
   }


   private static Date now() {
      // EWS times have whole seconds
      return new Date( System.currentTimeMillis() / 1000 * 1000 );
   }


   static Date parseDate( String text ) {
      try {
         return DatatypeFactory.newInstance().newXMLGregorianCalendar( text.trim() ).toGregorianCalendar().getTime();
      } catch( Exception ex ) {
         throw new IllegalArgumentException( text, ex );
      }
   }


   static String formatDate( Date date ) {
      SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
      format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
      return format.format( date );
   }


   private static Element child( Element parent, String ns, String name ) {
      for( Element e : children( parent ) ) {
         if( name.equals( e.getLocalName() ) && ns.equals( e.getNamespaceURI() ) ) {
            return e;
         }
      }
      return null;
   }


   private static Element firstChild( Element parent ) {
      List<Element> list = children( parent );
      return list.isEmpty() ? null : list.get( 0 );
   }


   private static List<Element> children( Element parent ) {
      List<Element> list = new ArrayList<Element>();
      for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() ) {
         if( n instanceof Element ) {
            list.add( (Element)n );
         }
      }
      return list;
   }


   private static String esc( String s ) {
      return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
   }


   private static byte[] read( InputStream in ) throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      for( int n; ( n = in.read( b ) ) > 0; ) {
         buf.write( b, 0, n );
      }
      return buf.toByteArray();
   }


   /**
    * A calendar item as the stand-in keeps it.
    */
   private static class CalendarItem {
      String id;
      int changeKey = 1;
      String mailbox;
      String organizer;
      String subject;
      Date start;
      Date end;
      Date lastModified;
      List<String> attendees = new ArrayList<String>();
   }

}
