package com.milavia.sdk.base.exceptions;

/**
 * A failed fun base request: an answer other than 2xx, or no connection (code -1).
 */
public class FunHttpException extends Exception {
    private final int code;

    public FunHttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "FunHttpException{code=" + code + ", message=" + getMessage() + "}";
    }
}
