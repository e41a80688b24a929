/*
 * Holds one request's result: optional data, a status and an integer code. A constructor that
 * omits the status leaves it IDLE, one that omits the code leaves it 0, and data stays null
 * wherever a constructor doesn't set it.
 */
package com.belrazo.mepsdk.data;

public class Resource<T> {
    private T data;
    private int code;
    private Status status = Status.IDLE;

    public enum Status {
        IDLE,
        REQUESTING,
        COMPLETED,
        FAILED,
    }

    public Resource(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public Status getStatus() {
        return status;
    }

    public Resource(Status status) {
        this.status = status;
    }

    public Resource(T data, Status status) {
        this.data = data;
        this.status = status;
    }

    public Resource(Status status, int code) {
        this(status, code, null);
    }

    public Resource(Status status, int code, String message) {
        this.status = status;
        this.code = code;
    }
}
