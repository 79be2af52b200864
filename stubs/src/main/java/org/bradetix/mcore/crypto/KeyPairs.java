package org.bradetix.mcore.crypto;

/**
 * Stand-in for the mcore crypto library's key pair type, which UploadParamter holds; no member of
 * it is called.
 */
public class KeyPairs {
}
