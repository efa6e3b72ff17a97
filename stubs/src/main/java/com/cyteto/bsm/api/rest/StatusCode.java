// Stand-in for the platform's REST layer (com.cyteto.bsm.api.rest, not available here): the
// status of a REST reply, sent in every reply body.
package com.cyteto.bsm.api.rest;

public enum StatusCode {
   OK,
   DATA_NOT_FOUND,
   INVALID_PARAMETERS,
   VALIDITY_ERROR,
   VALIDITY_WARNINGS,
   ACCESS_DENIED,
   DUPLICATE_KEY,
   LOGIN_FAILED,
   APPLICATION_ERROR,
   SYSTEM_ERROR,
   UNSUPPORTED_OPERATION;

   public boolean isError() {
      return this != OK;
   }
}
