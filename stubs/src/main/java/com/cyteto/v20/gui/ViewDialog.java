// Stand-in for the platform GUI's com.cyteto.v20.gui.ViewDialog (the renderer is not rebuilt here): a
// dialog a view shows (message, question with options, or value input) with the action event raised
// when the user answers. The host renders it and hands the answer back. Holds only the members the
// project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;

public class ViewDialog extends View {

   /** Dialog types. */
   public static final byte INFO = 1;
   public static final byte ERROR = 2;
   public static final byte QUESTION = 3;
   public static final byte OPTIONS = 4;
   /** An input dialog (message, value entered by the user). */
   public static final byte INPUT = 5;

   private final byte type;
   private final String message;
   private final String actionEvent;
   private String[] options;
   private String[] captions;
   private Value value;
   private boolean secret;
   private boolean useDefaultOkCancelIcons;
   private SimpleCallback yes;
   private SimpleCallback no;

   public ViewDialog( byte type, String message, String actionEvent ) {
      this.type = type;
      this.message = message;
      this.actionEvent = actionEvent;
   }

   public ViewDialog( byte type, String message, String actionEvent, String[] options, String[] captions ) {
      this( type, message, actionEvent );
      this.options = options;
      this.captions = captions;
   }

   public ViewDialog( byte type, String message, String actionEvent, String[] options, String[] captions,
      boolean unused ) {
      this( type, message, actionEvent, options, captions );
   }

   /**
    * An input dialog: the user enters a value (hidden when secret) that the view that showed it reads as
    * its dialog value when the action event comes.
    */
   public ViewDialog( String message, String actionEvent, Value value, boolean secret ) {
      this( INPUT, message, actionEvent );
      this.value = value;
      this.secret = secret;
   }

   /** An input dialog with the value preset; the value is shown. */
   public ViewDialog( String message, String actionEvent, Value value ) {
      this( message, actionEvent, value, false );
   }

   /**
    * A question with two answers that runs the callback of the answer given.
    */
   public static ViewDialog pleaseConfirm( String message, String yesCaption, String noCaption,
      SimpleCallback yes, SimpleCallback no ) {
      ViewDialog dialog = new ViewDialog( OPTIONS, message, null, yesNoOptions(),
         new String[] { yesCaption, noCaption } );
      dialog.yes = yes;
      dialog.no = no;
      return dialog;
   }

   /**
    * An input dialog that runs the callback with the value the user entered (with no options, every
    * answer runs the second callback).
    */
   public static ViewDialog input( String message, SimpleCallback entered ) {
      ViewDialog dialog = new ViewDialog( message, null, new Value( "" ), false );
      dialog.no = entered;
      return dialog;
   }

   public static String[] yesNoOptions() {
      return new String[] { "yes", "no" };
   }

   public static String[] yesNoCaptions( Application application ) {
      return new String[] { "Yes", "No" };
   }

   public byte getType() {
      return type;
   }

   public String getMessage() {
      return message;
   }

   public String[] getOptions() {
      return options;
   }

   public String[] getCaptions() {
      return captions;
   }

   public Value getValue() {
      return value;
   }

   /**
    * The user's answer (an option, or the value entered): handed to the view that showed the dialog as its
    * dialog value, the dialog removed, and the callback of a confirmation run. Returns the action event to
    * raise on that view (null if none).
    */
   public String answer( String answer ) {
      View parent = getParentView();
      if( parent != null ) {
         parent.setDialogValue( new Value( answer ) );
         parent.removeDialog();
      }
      SimpleCallback callback = answer != null && options != null && options.length > 0
         && answer.equals( options[0] ) ? yes : no;
      if( callback != null && ( yes != null || no != null ) ) {
         callback.callback( answer );
      }
      return actionEvent == null ? null : actionEvent + ( options == null ? "" : answer );
   }

   public void setUseDefaultOkCancelIcons( boolean useDefaultOkCancelIcons ) {
      this.useDefaultOkCancelIcons = useDefaultOkCancelIcons;
   }

}
