package org.bradetix.mcore.tools.bytes;

/**
 * Stand-in for the mcore tools' byte helper: the same helper as the crypto library's, under the
 * name the plug-in imports.
 */
public class BytesHelper extends org.bradetix.mcore.crypto.util.BytesHelper {
}
