package com.tencent.aai.exception;

/** Stand-in for the Tencent speech SDK's server-side error (the SDK is not served). */
public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
