/*
 * Declares the field names of the EmployeeContract entity as interface constants, which are
 * implicitly public, static and final, so code can refer to each field through a constant; each
 * value is the constant's name after FIELD_, written in upper camel case.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Defines the names of fields of the EmployeeContract entity.
 */
public interface EmployeeContractFields {


   String FIELD_EMPLOYEE_CONTRACT = "EmployeeContract";


   String FIELD_EMPLOYEE = "Employee";


   String FIELD_CONTRACT_BEGIN = "ContractBegin";


   String FIELD_CONTRACT_END = "ContractEnd";


   String FIELD_SALARY = "Salary";


   String FIELD_INTERNAL_PRICE = "InternalPrice";


   String FIELD_EXTERNAL_PRICE = "ExternalPrice";


   String FIELD_YEARLY_VACATION = "YearlyVacation";


   String FIELD_TOTAL_VACATION = "TotalVacation";


   /**
    * Flexible working hours and special time each have a Max and a Min field name.
    */
   String FIELD_MAX_FLEXIBLE_WORKING_HOURS = "MaxFlexibleWorkingHours";


   String FIELD_MIN_FLEXIBLE_WORKING_HOURS = "MinFlexibleWorkingHours";


   String FIELD_MAX_SPECIAL_TIME = "MaxSpecialTime";


   String FIELD_MIN_SPECIAL_TIME = "MinSpecialTime";


   /**
    * The seven PlannedTime names cover every weekday, Monday through Sunday.
    */
   String FIELD_PLANNED_TIME_MONDAY = "PlannedTimeMonday";


   String FIELD_PLANNED_TIME_TUESDAY = "PlannedTimeTuesday";


   String FIELD_PLANNED_TIME_WEDNESDAY = "PlannedTimeWednesday";


   String FIELD_PLANNED_TIME_THURSDAY = "PlannedTimeThursday";


   String FIELD_PLANNED_TIME_FRIDAY = "PlannedTimeFriday";


   String FIELD_PLANNED_TIME_SATURDAY = "PlannedTimeSaturday";


   String FIELD_PLANNED_TIME_SUNDAY = "PlannedTimeSunday";


   String FIELD_PERIOD = "Period";


   String FIELD_MAX_CAPABILITY = "MaxCapability";


   String FIELD_WORK_TIME = "WorkTime";


   String FIELD_NOTE = "Note";


   String FIELD_MAX_FLEXIBLE_TIME_GROWTH = "MaxFlexibleTimeGrowth";


   String FIELD_NO_UNION_CONTRACT = "NoUnionContract";

}
