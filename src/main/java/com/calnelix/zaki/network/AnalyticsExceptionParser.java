package com.calnelix.zaki.network;

/**
 * Builds the short exception description sent with analytics hits: the exception, where it was
 * thrown and on which thread.
 */
public class AnalyticsExceptionParser {

    public String getDescription(String thread, Exception e) {
        // E.g. "IOException (timeout) at a.B.run:42 {main}".
        StringBuilder description = new StringBuilder(e.getClass().getSimpleName());
        if (e.getMessage() != null) {
            description.append(" (").append(e.getMessage()).append(")");
        }
        StackTraceElement[] trace = e.getStackTrace();
        // A stack trace can be empty, so the top frame is only read when there is one.
        if (trace.length > 0) {
            description.append(" at ").append(trace[0].getClassName()).append(".")
                    .append(trace[0].getMethodName()).append(":").append(trace[0].getLineNumber());
        }
        return description.append(" {").append(thread).append("}").toString();
    }
}
