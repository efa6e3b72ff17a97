// Stand-in for the platform's password manager com.cyteto.v20.access.password.PasswordManager (the
// platform is not available here): keeps a salted hash of each user's password and checks
// passwords against it and against the quality rules.
package com.cyteto.v20.access.password;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.components.ServerComponent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PasswordManager implements ServerComponent {

   private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
   private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
   private static final String DIGITS = "23456789";
   private static final String SPECIAL = "!$%&/()=?+*#-_.:,;";

   private final SecureRandom random = new SecureRandom();
   private final PasswordManagerConfig config = new PasswordManagerConfig();
   private final Map<UserId, byte[][]> passwords = new HashMap<UserId, byte[][]>();

   public PasswordManager() {
   }

   /**
    * Whether logins are compared with case (setting bsm.login.caseSensitive, default false).
    */
   public static boolean isLoginCaseSensitive() {
      return Boolean.parseBoolean( System.getProperty( "bsm.login.caseSensitive", "false" ) );
   }

   public void reload() {
   }

   public PasswordManagerConfig getConfig( User user ) {
      return config;
   }

   /**
    * The rules of the config the password breaks (none: it may be used).
    */
   public List<PasswordQuality> check( PasswordManagerConfig config, String password ) {
      int digits = 0, spaces = 0, special = 0, lower = 0, upper = 0;
      for( char c : password.toCharArray() ) {
         if( Character.isDigit( c ) ) digits++;
         else if( Character.isWhitespace( c ) ) spaces++;
         else if( Character.isLowerCase( c ) ) lower++;
         else if( Character.isUpperCase( c ) ) upper++;
         else special++;
      }
      List<PasswordQuality> problems = new ArrayList<PasswordQuality>();
      if( password.length() < config.getPWMinLength() ) problems.add( PasswordQuality.MIN_LENGTH );
      if( digits < config.getPWMinDigits() ) problems.add( PasswordQuality.MIN_DIGITS );
      if( spaces < config.getPWMinSpace() ) problems.add( PasswordQuality.MIN_SPACE );
      if( special < config.getPWMinSpecialChar() ) problems.add( PasswordQuality.MIN_SPECIAL_CHAR );
      if( lower < config.getPWMinLowerCase() ) problems.add( PasswordQuality.MIN_LOWER_CASE );
      if( upper < config.getPWMinUpperCase() ) problems.add( PasswordQuality.MIN_UPPER_CASE );
      return problems;
   }

   /**
    * Sets the user's password unless it breaks a rule of the user's config (the rules broken are
    * added to the list).
    */
   public synchronized boolean setPassword( User user, String password, List<PasswordQuality> violations ) {
      PasswordManagerConfig userConfig = getConfig( user );
      List<PasswordQuality> problems = userConfig.getCheckPasswordQuality() ? check( userConfig, password )
         : new ArrayList<PasswordQuality>();
      if( !problems.isEmpty() ) {
         if( violations != null ) {
            violations.addAll( problems );
         }
         return false;
      }
      byte[] salt = new byte[16];
      random.nextBytes( salt );
      passwords.put( new UserId( user ), new byte[][] { salt, hash( salt, password ) } );
      return true;
   }

   /**
    * Whether the password is the user's; false for a user without a password.
    */
   public synchronized boolean passwordOK( User user, String password ) {
      byte[][] stored = user == null || password == null ? null : passwords.get( new UserId( user ) );
      return stored != null && MessageDigest.isEqual( stored[1], hash( stored[0], password ) );
   }

   /**
    * A password that keeps the rules of the config.
    */
   public String newRandomPassword( PasswordManagerConfig config ) {
      StringBuilder password = new StringBuilder();
      append( password, DIGITS, config.getPWMinDigits() );
      append( password, " ", config.getPWMinSpace() );
      append( password, SPECIAL, config.getPWMinSpecialChar() );
      append( password, LOWER, config.getPWMinLowerCase() );
      append( password, UPPER, config.getPWMinUpperCase() );
      append( password, LOWER + UPPER + DIGITS, Math.max( 0, config.getPWMinLength() - password.length() ) );
      char[] chars = password.toString().toCharArray();
      for( int i = chars.length - 1; i > 0; i-- ) {
         int j = random.nextInt( i + 1 );
         char c = chars[i];
         chars[i] = chars[j];
         chars[j] = c;
      }
      return new String( chars );
   }

   private void append( StringBuilder password, String alphabet, int count ) {
      for( int i = 0; i < count; i++ ) {
         password.append( alphabet.charAt( random.nextInt( alphabet.length() ) ) );
      }
   }

   private static byte[] hash( byte[] salt, String password ) {
      try {
         MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
         digest.update( salt );
         return digest.digest( password.getBytes( StandardCharsets.UTF_8 ) );
      }
      catch( NoSuchAlgorithmException ex ) {
         throw new IllegalStateException( ex );
      }
   }

}
