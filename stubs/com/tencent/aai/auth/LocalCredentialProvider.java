package com.tencent.aai.auth;

/** Stand-in for the Tencent speech SDK's credential provider (the SDK is not served): it keeps the secret key. */
public class LocalCredentialProvider {
    private final String secretKey;

    public LocalCredentialProvider(String secretKey) {
        this.secretKey = secretKey;
    }
}
