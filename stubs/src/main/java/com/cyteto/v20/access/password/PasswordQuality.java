// Stand-in for the platform's password rules com.cyteto.v20.access.password.PasswordQuality (the
// platform is not available here): each value names a rule a password breaks.
package com.cyteto.v20.access.password;

public enum PasswordQuality {

   MIN_LENGTH, MIN_DIGITS, MIN_SPACE, MIN_SPECIAL_CHAR, MIN_LOWER_CASE, MIN_UPPER_CASE

}
