/*
 * Binds the HR Employee entity to GEmployee beans and adds one query that returns every employee
 * as the API's Employee type.
 */
package de.norvovex.restclient.hr;

import de.norvovex.api.hr.Employee;
import de.norvovex.restclient.EntityManager;
import de.norvovex.restclient.RestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Employees of the REST API (module HR, entity Employee).
 */
public class EmployeeManager extends EntityManager<GEmployee> {

   public EmployeeManager( RestClient client ) {
      super( client, "HR", "Employee" );
   }

   protected GEmployee newBean() {
      return new GEmployee();
   }

   protected String getId( GEmployee bean ) {
      return bean.getId();
   }

   public List<Employee> findAll() {
      // Sends maxEntryCount=-1 as the only parameter, then copies the beans into a List of
      // Employee, since a List of GEmployee can't be returned as that type directly.
      return new ArrayList<Employee>( list( Collections.singletonMap( "maxEntryCount", "-1" ) ) );
   }

}
