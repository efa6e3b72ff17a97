// Stand-in for the platform's com.cyteto.v20.application.WebApplicationType (host program not in this
// repository): the kind of servlet a web application of a session belongs to. Holds only the members
// the project calls.
package com.cyteto.v20.application;

public enum WebApplicationType {
   MOBILE
}
