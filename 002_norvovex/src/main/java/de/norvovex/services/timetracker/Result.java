/*
 * Carries the outcome of one time tracker service call back to its caller. The constructors set a
 * return code, an exception whose text becomes the message, or a running timer. The static
 * factories start from an OK result and fill exactly one payload. Payloads that are not set stay
 * null, so a caller checks getReturnCode or getSuccess first and then reads only the array or
 * timer that the call produced.
 */
package de.norvovex.services.timetracker;

import de.norvovex.tracking_2.ReturnCode;

/**
 * The answer of the time tracker service: a return code (ReturnCode.OK on success), the exception
 * of a failure, a message, and what was asked for (times, jobs, running timer, customers,
 * employees).
 */
public class Result {

    /**
     * Compared with ReturnCode.OK by getSuccess; any other value counts as failure.
     */
    private byte returnCode;

    private Exception exception;

    private String message;

    private TimePeriodGet[] times;

    private JobBean[] jobs;

    private RunningTimer timer;

    private Customer[] customers;

    private Employee[] employees;


    public Result( byte returnCode ) {
        this.returnCode = returnCode;
    }

    public Result( byte returnCode, Exception exception ) {
        this( returnCode );
        this.exception = exception;
        // The message is the exception's toString, which is the class name plus its detail
        // message; a null exception leaves both fields null.
        this.message = exception == null ? null : exception.toString();
    }

    public Result( RunningTimer timer ) {
        // A timer result always carries the OK code, so getSuccess is true for it.
        this( ReturnCode.OK );
        this.timer = timer;
    }

    public static Result ok() {
        return new Result( ReturnCode.OK );
    }

    public static Result ok( String message ) {
        Result result = ok();
        result.message = message;
        return result;
    }

    public static Result times( TimePeriodGet[] times ) {
        Result result = ok();
        result.times = times;
        return result;
    }

    public static Result jobs( JobBean[] jobs ) {
        Result result = ok();
        result.jobs = jobs;
        return result;
    }

    public static Result customers( Customer[] customers ) {
        Result result = ok();
        result.customers = customers;
        return result;
    }

    public static Result employees( Employee[] employees ) {
        Result result = ok();
        result.employees = employees;
        return result;
    }

    public byte getReturnCode() {
        return returnCode;
    }

    /**
     * True only when the code equals ReturnCode.OK exactly.
     */
    public boolean getSuccess() {
        return returnCode == ReturnCode.OK;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public TimePeriodGet[] getTimes() {
        return times;
    }

    public JobBean[] getJobs() {
        return jobs;
    }

    public RunningTimer getTimer() {
        return timer;
    }

    public Customer[] getCustomers() {
        return customers;
    }

    public Employee[] getEmployees() {
        return employees;
    }

}
