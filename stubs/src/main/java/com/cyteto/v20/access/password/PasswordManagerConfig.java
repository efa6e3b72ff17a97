// Stand-in for the platform's password settings com.cyteto.v20.access.password.PasswordManagerConfig
// (the platform is not available here).
package com.cyteto.v20.access.password;

public class PasswordManagerConfig {

   private boolean newRandomPassword = true;
   private boolean checkPasswordQuality = true;
   private int minLength = 8;
   private int minDigits = 1;
   private int minSpace;
   private int minSpecialChar;
   private int minLowerCase = 1;
   private int minUpperCase = 1;

   public PasswordManagerConfig() {
   }

   public boolean getNewRandomPassword() {
      return newRandomPassword;
   }

   public boolean getCheckPasswordQuality() {
      return checkPasswordQuality;
   }

   public int getPWMinLength() {
      return minLength;
   }

   public int getPWMinDigits() {
      return minDigits;
   }

   public int getPWMinSpace() {
      return minSpace;
   }

   public int getPWMinSpecialChar() {
      return minSpecialChar;
   }

   public int getPWMinLowerCase() {
      return minLowerCase;
   }

   public int getPWMinUpperCase() {
      return minUpperCase;
   }

}
