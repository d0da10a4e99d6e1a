package com.dalrodor.wyvern.accounts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BadNamesTest {

    @Test
    void acceptsPlainNamesAndRejectsEachRule() {
        for (String ok : new String[] {"Bob", "Glyn", "Baad", "Elowen"}) {
            assertTrue(BadNames.accept(ok), ok);
        }
        // blank, digit (the mistaken input), space, length 1 and 12, no vowel, a letter 3x,
        // embedded word, prefix, "trump", suffix and an exact list entry
        for (String bad : new String[] {null, " ", "B0b", "Bob Jr", "a", "abcdefghijkl", "Brr",
                "Baaad", "Dickens", "XXena", "Trumpet", "mikegay", "Wizard"}) {
            assertTrue(BadNames.reject(bad), String.valueOf(bad));
            assertFalse(BadNames.accept(bad), String.valueOf(bad));
        }
    }
}
