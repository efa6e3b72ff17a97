// Stand-in for the platform's NotificationType constants, written from the application's callers.
package com.cyteto.v20.common.constants;

public enum NotificationType
{
   NONE, INTERNAL_MAIL, EXTERNAL_MAIL, ALL, INTERNAL, EXTERNAL, INTERNAL_AND_EXTERNAL,
   INTERNAL_IF_EXTERNAL_NOT_POSSIBLE;

   /** The name under which the constant is stored in documents. */
   public String getName()
   {
      return name();
   }

   /** Finds the constant stored under the given name. */
   public static NotificationType forName( String name ) throws ClassNotFoundException
   {
      for ( NotificationType constant : values() )
         if ( constant.name().equalsIgnoreCase( name ) )
            return constant;
      throw new ClassNotFoundException( "NotificationType " + name );
   }

   /** Whether a notice of this type goes to the internal mail box. */
   public static boolean isInternal( NotificationType type )
   {
      return type == INTERNAL_MAIL || type == INTERNAL || type == ALL || type == INTERNAL_AND_EXTERNAL
         || type == INTERNAL_IF_EXTERNAL_NOT_POSSIBLE;
   }

   /** Whether a notice of this type goes out as an e-mail. */
   public static boolean isExternal( NotificationType type )
   {
      return type == EXTERNAL_MAIL || type == EXTERNAL || type == ALL || type == INTERNAL_AND_EXTERNAL;
   }
}
