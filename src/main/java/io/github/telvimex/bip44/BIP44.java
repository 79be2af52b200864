/*
 * Hands out one shared M instance, created once at class loading.
 */
package io.github.telvimex.bip44;

public final class BIP44 {
    private static final M instance = new M();

    public static M m() {
        return instance;
    }
}
