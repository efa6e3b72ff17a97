// Stand-in for the platform's password helpers com.cyteto.v20.access.password.util.PasswordUtils
// (the platform is not available here).
package com.cyteto.v20.access.password.util;

import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.access.password.PasswordQuality;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;

import java.util.List;

public class PasswordUtils {

   private PasswordUtils() {
   }

   /**
    * A log with one error per rule the password broke, naming the minimum the config asks for.
    */
   public static MemoryLog createLog( List<PasswordQuality> problems, PasswordManagerConfig config, Application application ) {
      MemoryLog log = new MemoryLog( application );
      for( PasswordQuality problem : problems ) {
         log.error( new LocalizedString( "Password", "Password breaks rule $0 (minimum $1)", problem.name(), "" + minimum( problem, config ) ) );
      }
      return log;
   }

   private static int minimum( PasswordQuality problem, PasswordManagerConfig config ) {
      switch( problem ) {
         case MIN_LENGTH: return config.getPWMinLength();
         case MIN_DIGITS: return config.getPWMinDigits();
         case MIN_SPACE: return config.getPWMinSpace();
         case MIN_SPECIAL_CHAR: return config.getPWMinSpecialChar();
         case MIN_LOWER_CASE: return config.getPWMinLowerCase();
         default: return config.getPWMinUpperCase();
      }
   }

}
