/*
 * Looks up words by index and gives the character separating them.
 */
package com.sellalin.mnemonic.wordlists;

public interface WordList {
    String getWord(int index);

    char getSpace();
}
