/*
 * Checks EnumEntriesList built from Beat.values(): its lookups agree with each constant's ordinal,
 * a constant of another enum or a plain string is never found, and an index past the end throws.
 */
package enums;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EnumEntriesListTest {
    enum Beat { TICK, TOCK }

    enum Other { A, B, C }

    @Test
    public void lookupsUseOrdinalsAndRejectOtherEnums() {
        EnumEntriesList<Beat> entries = new EnumEntriesList<>(Beat.values());
        assertEquals(2, entries.size());
        assertEquals(Beat.TOCK, entries.get(1));
        assertTrue(entries.contains(Beat.TICK));
        assertEquals(1, entries.indexOf(Beat.TOCK));
        assertEquals(1, entries.lastIndexOf(Beat.TOCK));
        assertFalse(entries.contains(Other.C));
        // Other.A has ordinal 0, the same as TICK, so the -1 here shows that the lookup checks the
        // enum type and not just the ordinal.
        assertEquals(-1, entries.indexOf(Other.A));
        assertEquals(-1, entries.indexOf("TICK"));
        try {
            entries.get(2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
