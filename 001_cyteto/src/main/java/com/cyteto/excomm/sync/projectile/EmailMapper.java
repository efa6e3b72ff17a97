/*
 * Looks up an email address for an employee uid, and an employee for an email address.
 */
package com.cyteto.excomm.sync.projectile;

public interface EmailMapper {

  public String getEmailForEmployee( String uid );

  public String getEmployeeForEmail( String email );

}
