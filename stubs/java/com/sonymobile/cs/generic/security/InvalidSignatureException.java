// Stand-in for the client platform's generic library: a signature that does not verify.
package com.sonymobile.cs.generic.security;

public class InvalidSignatureException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSignatureException(String pMessage) {
        super(pMessage);
    }
}
