package de.norvovex.pmkernel2.entities.impl;

public interface TodoFields {
    public static final String FIELD_ID = "Id";

    public static final String FIELD_PARENT_TODO = "ParentTodo";

    public static final String FIELD_STATE = "State";

    public static final String FIELD_DATE = "Date";

    public static final String FIELD_NAME = "Name";

    public static final String FIELD_NOTE = "Note";

    public static final String FIELD_EMPLOYEE = "Employee";

    public static final String FIELD_SUB_TODOS = "SubTodos";

    public static final String FIELD_CUSTOMER = "Customer";

    public static final String FIELD_CONTACT = "Contact";

    public static final String FIELD_JOB = "Job";

}
