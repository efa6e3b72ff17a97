// Stand-in for the platform's working calendar of a user com.cyteto.v20.access.Calendar (the
// platform is not available here); the product's calendars implement it.
package com.cyteto.v20.access;

public interface Calendar {

}
