/*
 * Checked exception holding only a message, caught around the app-ID lookup when the sync request
 * is built.
 */
package com.zaltavia.statistics.exception;

public class ErrorAppKeyException extends Exception {

    private static final long serialVersionUID = -4832953020005301925L;

    public ErrorAppKeyException(String msg) {
        super(msg);
    }
}
