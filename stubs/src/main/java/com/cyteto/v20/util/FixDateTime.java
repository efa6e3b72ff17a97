// Stand-in for the platform's fixed date-time value com.cyteto.v20.util.FixDateTime, the base of
// DateTime (the platform is not available here).
package com.cyteto.v20.util;

public abstract class FixDateTime {

}
