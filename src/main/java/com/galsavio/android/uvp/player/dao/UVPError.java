package com.galsavio.android.uvp.player.dao;

import com.galsavio.android.uvp.player.core.util.Util;

import java.io.Serializable;

/**
 * Basic error format raised by the player on encountering critical/non-critical situations.
 */

public final class UVPError implements Serializable {

    /**
     * Critical error class. This is the type of error which can stop the stream being played.
     */

    public static final int ERROR_CLASS_CRITICAL = 100;

    /**
     * Non-critical error class. This type of error does not impact the normal working of the player.
     * This is also termed as warnings.
     */

    public static final int ERROR_CLASS_NON_CRITICAL = 101;

    /**
     * The code for the error.
     */

    private final int errorCode;

    /**
     * The type of the error.
     */

    private final int errorClass;

    /**
     * The message for the error encountered for the given video content.
     */

    private final String message;

    /**
     * More details about the error.
     */

    private final String detailedMessage;

    /**
     * The exception associated with the error.
     */

    private final Exception exception;

    /**
     * Number of times the critical video error occurred.
     */

    private long criticalErrorCount;

    /**
     * Constructor for returning error class and associated error message.
     * 
     * @param errorClass  The type of the error.
     * @param message     The message for the error that occurred.
     * @param details     More details about the error which occurred.
     * @param exception   Exception class indicating the type of exception error message.
     * @param errorCode   Error code used to derive the final error code.
     */

    public UVPError(int errorClass, String message, String details, Exception exception, int errorCode) {
        this.errorClass = errorClass;
        this.message = message;
        this.detailedMessage = details;
        this.exception = exception;
        // The stored code comes from Util.getErrorCode, combining class, message and exception
        // with the given code, so getErrorCode() may not equal the errorCode argument.
        this.errorCode = Util.getErrorCode(errorClass, message, exception, errorCode);
    }

    /**
     * Returns the number of times the critical video error occurred.
     * 
     * @return Number of critical errors.
     */

    public long getCriticalErrorCount() {
        return criticalErrorCount;
    }

    /**
     * Method to set the critical error count.
     *
     * @param criticalErrorCount Count of critical video errors that occurred.
     */

    public void setCriticalErrorCount(long criticalErrorCount) {
        // This is the only mutable field; the others are final and set once in the constructor.
        this.criticalErrorCount = criticalErrorCount;
    }

    /**
     * Method for determining the code assigned for the error that has occurred during the stream.
     * 
     * @return The appropriate error code generated.
     */

    public int getErrorCode() {
        return (errorCode);
    }

    /**
     * Method for determining the type of error class defined while creating the object.
     * 
     * @return The appropriate error class thrown.
     */

    public int getErrorClass() {
        return (errorClass);
    }

    /**
     * Method for fetching the defined message while throwing the error.
     * 
     * @return The corresponding error message.
     */

    public String getMessage() {
        return (message);
    }

    /**
     * Method for providing more details about the error which is encountered.
     * 
     * @return The corresponding error message details.
     */

    public String getDetailedMessage() {
        return (detailedMessage);
    }

    /**
     * Method for fetching the defined exception while throwing the error.
     * 
     * @return The corresponding error exception.
     */

    public Exception getException() {
        return (exception);
    }

    /**
     * Method to get the string representation of the error type, message and exception.
     *
     * @return String indicating error message and exception raised value.
     */

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // An errorClass other than the two constants gives no class text, and the output then
        // starts with ",Message: ".
        switch (errorClass) {
            case ERROR_CLASS_CRITICAL:
                b.append("Class: CRITICAL");
                break;
            case ERROR_CLASS_NON_CRITICAL:
                b.append("Class: NON-CRITICAL");
                break;
        }
        b.append(",Message: ");
        // Null message and details print as empty, and the slash is always written. For example,
        // both null give ",Message: /".
        b.append(Util.emptyIfNull(message));
        b.append("/");
        b.append(Util.emptyIfNull(detailedMessage));
        if (exception != null) {
            b.append(",Exception Class: ");
            // Only the exception's class name is printed; its message and stack trace are left
            // out.
            b.append(exception.getClass().getName());
        } else {
            b.append(",Exception Class: Undefined");
        }
        return (b.toString());
    }

} // end class
