package io.github.telvimex.bip44;

/**
 * The root of the BIP44 path, m, that BIP44.m() hands out.
 */
public final class M {
}
