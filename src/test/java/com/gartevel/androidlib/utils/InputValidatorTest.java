/*
 * Checks isPhoneNumber. It accepts ten digits grouped 3-3-4, with optional dashes, repeated dashes
 * and surrounding spaces, and sets an error on the field for anything else. It also shows what the
 * two flags change.
 */
package com.gartevel.androidlib.utils;

import android.widget.EditText;

import com.gartevel.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InputValidatorTest extends AppTestCase {

    private final EditText field = new EditText(RuntimeEnvironment.getApplication());

    @Test
    public void aPhoneNumberIsTenDigitsInGroupsOfThreeThreeAndFourWithOptionalDashes() {
        // A doubled dash and leading or trailing spaces are still accepted, and the field's error
        // stays cleared.
        for (String good : new String[]{"5551234567", "555-123-4567", "555--123-4567", "  555-123-4567 "}) {
            field.setText(good);
            assertTrue(good, InputValidator.isPhoneNumber(field, true, true));
            assertNull(good, field.getError());
        }
        // Empty or blank text, wrong digit counts, and spaces, dots, brackets, a plus sign or
        // letters as separators are all rejected, each with an error set.
        for (String bad : new String[]{"", "   ", "555-1234", "555-123-45678", "+49 30 1234567", "(555) 123-4567",
                "555 123 4567", "555.123.4567", "abc-def-ghij"}) {
            field.setText(bad);
            assertFalse(bad, InputValidator.isPhoneNumber(field, true, true));
            assertNotNull(bad, field.getError());
        }
        field.setText("555-1234");
        // With the third argument false, an invalid number still fails, but no error is set on the
        // field.
        assertFalse(InputValidator.isPhoneNumber(field, true, false));
        assertNull(field.getError());
        // With the second argument false, the same invalid number passes.
        assertTrue(InputValidator.isPhoneNumber(field, false, true));
    }
}
