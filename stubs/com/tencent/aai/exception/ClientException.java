package com.tencent.aai.exception;

/** Stand-in for the Tencent speech SDK's client-side error (the SDK is not served). */
public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }
}
