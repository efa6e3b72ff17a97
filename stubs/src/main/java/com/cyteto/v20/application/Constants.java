// Stand-in for the platform's com.cyteto.v20.application.Constants (host program not in this
// repository): the constants an application class may implement. The project uses none of them by
// name, so the stand-in holds none.
package com.cyteto.v20.application;

public interface Constants {
}
