// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.Gui5Application (the renderer is not rebuilt
// here): the application of a user signed in to the web GUI (a WebBasedApplication), with the reply being
// built, the views not yet committed and the views it shows. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendarBackend;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.util.HashMap;
import java.util.Map;

public class Gui5Application extends WebBasedApplication {

   private final Reply reply = new Reply();

   private final CommitBuffer commitBuffer = new CommitBuffer();

   private final Map<String, TeamCalendar> teamCalendars = new HashMap<String, TeamCalendar>();

   /** The web GUI session of the user the host has signed in. */
   public Gui5Application( User user ) {
      super( user );
   }

   /** The settings of the application's user. */
   public com.cyteto.v20.userpref.UserPreferences getUserPreferences() {
      return com.cyteto.v20.userpref.UserPreferences.getInstance( this );
   }

   /** The reply to the web GUI request being handled. */
   public Reply getCurrentTransaction() {
      return reply;
   }

   /** The views shown with a reference, their changes not yet committed. */
   public CommitBuffer getCommitBuffer() {
      return commitBuffer;
   }

   /** Shows the message to the user as a bubble; clicking it runs the action. */
   public void bubble( com.cyteto.v20.ajax.Severity severity, com.cyteto.v20.locale.LocalizeableObject message,
      com.cyteto.v20.gui.gui5.action.ActionString action ) {
      showMessage( severity + ": " + message.toString( this ) );
   }

   /** A view showing only the message. */
   public Gui5EnabledView createMessageView( com.cyteto.v20.locale.LocalizeableObject message ) {
      return createMessageView( message.toString( this ) );
   }

   /**
    * The shown or buffered view of that reference; if there is none and create, a new view made by
    * the timeline action registered for the reference's entity, else a view of the document the
    * reference's instance links to. Null if none.
    */
   public Gui5EnabledView getView( Gui5Ref ref, boolean create ) {
      for( View view : getViews() ) {
         if( ref.equals( view.getRef() ) ) {
            return view;
         }
      }
      Gui5EnabledView buffered = commitBuffer.find( ref );
      com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction action =
         com.cyteto.v20.gui.gui5.views.Refs.getTimelineAction( ref.getEntity() );
      if( buffered == null && create && action != null ) {
         try {
            return action.createView( this, ref );
         } catch( Exception ex ) {
            log( ex );
            return null;
         }
      }
      if( buffered != null || !create || !ref.hasInstance() ) {
         return buffered;
      }
      try {
         View view = createDocumentView( load( new DocumentLink( ref.getInstance() ) ) );
         view.setRef( ref );
         return view;
      } catch( Exception ex ) {
         log( ex );
         return null;
      }
   }

   public void show( Gui5EnabledView view ) {
      show( (View) view );
   }

   /** Shows the view; one with a reference is kept in the commit buffer. */
   @Override
   public synchronized void show( View view ) {
      if( view.getRef() != null ) {
         commitBuffer.put( view );
      }
      super.show( view );
   }

   /** Shows the documents as a list in the reply (the web GUI renders it; nothing is rendered here). */
   public void showListDocument( Reply reply, com.cyteto.v20.document.CollectionDocument list, Gui5Ref parent ) {
   }

   /** Sends the field of the view again in the reply, with its drop-down options. */
   public void reloadDropdowns( Gui5EnabledView view, String field ) {
      com.cyteto.v20.gui.gui5.protocol.Value value = new com.cyteto.v20.gui.gui5.protocol.Value();
      value.name = field;
      reply.getValues().addValue( view.getRef(), value );
   }

   public void updateDropdown( Gui5EnabledView view, String field ) {
      reloadDropdowns( view, field );
   }

   /** A view showing the message with the fault that caused it (logged). */
   public Gui5EnabledView createMessageView( Exception exception, String message ) {
      log( exception, message );
      return createMessageView( message + ": " + exception.getMessage() );
   }

   public Gui5EnabledView createMessageView( com.cyteto.v20.locale.LocalizedString message ) {
      return createMessageView( message.toString( this ) );
   }

   /** The team calendar view of that id, over the application's team calendar backend (null without one). */
   public synchronized TeamCalendar getTeamCalendar( String id ) {
      TeamCalendar calendar = teamCalendars.get( id );
      TeamCalendarBackend backend = calendar == null ? getComponentOfType( TeamCalendarBackend.class ) : null;
      if( backend != null ) {
         calendar = new TeamCalendar( backend );
         teamCalendars.put( id, calendar );
      }
      return calendar;
   }

}
