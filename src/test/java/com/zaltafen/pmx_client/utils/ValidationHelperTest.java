/*
 * Checks under Robolectric that the field checks in ValidationHelper return false and set the
 * given text as the field's error for an empty field, an address with no @ and a repeated password
 * that differs, and that a well-formed address passes and leaves no error set.
 */
package com.zaltafen.pmx_client.utils;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ValidationHelperTest {

    /**
     * Builds a real EditText on the Robolectric application so setError and getError work as on a
     * device. Each call gives a fresh field, so an error set in one check never shows up in the
     * next.
     */
    private EditText field(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        return editText;
    }

    @Test
    public void signingFieldsAreRefusedWithTheirMessage() {
        EditText empty = field("");
        assertFalse(ValidationHelper.isFilled(empty, "empty"));
        assertEquals("empty", empty.getError().toString());

        EditText badMail = field("reader.example.com");
        assertFalse(ValidationHelper.isEmailValid(badMail, "invalid"));
        assertEquals("invalid", badMail.getError().toString());

        EditText mail = field("reader@example.com");
        assertTrue(ValidationHelper.isEmailValid(mail, "invalid"));
        assertNull(mail.getError());

        EditText repeat = field("secret2");
        // The mismatch error is expected on the second field, the repeat, not on the first.
        assertFalse(ValidationHelper.isPasswordMatching(field("secret1"), repeat, "differ"));
        assertEquals("differ", repeat.getError().toString());
    }
}
