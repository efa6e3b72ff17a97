// Stand-in for the platform's TimeInterval constants, written from the application's callers.
package com.cyteto.v20.common.constants;

public enum TimeInterval
{
   DEFAULT, DAILY, WEEKLY, MONTHLY, QUARTERLY, HALFYEARLY, YEARLY;
}
