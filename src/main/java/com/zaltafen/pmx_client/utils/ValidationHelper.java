package com.zaltafen.pmx_client.utils;

import android.util.Patterns;
import android.widget.EditText;

public class ValidationHelper {
    /**
     * Checks if the EditText is filled and returns the result.
     * Sets the error message on the EditText if it is empty.
     *
     * @param textField    The EditText to check for content
     * @param errorMessage The error message to set if the EditText is empty
     * @return True, if the EditText is filled, false otherwise
     */
    public static boolean isFilled(EditText textField, String errorMessage) {
        boolean isEmpty = getString(textField).isEmpty();
        if (isEmpty) {
            textField.setError(errorMessage);
        }

        return !isEmpty;
    }

    /**
     * Checks if the text of the EditText is of a valid email format.
     * Sets the error message on the EditText if it is not.
     *
     * @param textInputField The EditText to check for a valid email
     * @param errorMessage   The error message to set in case the EditText is of invalid email format
     * @return True if the EditText text is a valid email format, false otherwise
     */
    public static boolean isEmailValid(EditText textInputField, String errorMessage) {
        boolean isEmailValid = Patterns.EMAIL_ADDRESS.matcher(getString(textInputField)).matches();
        if (!isEmailValid) {
            textInputField.setError(errorMessage);
        }

        return isEmailValid;
    }

    /**
     * Compares the password with the repeated password.
     * Sets the error message on the repeated password field if they don't match.
     *
     * @param editTextPw        The EditText to compare to the other
     * @param editTextRepeatPw  The other EditText to the first
     * @param passwordsNotEqual The error message to set in case the passwords don't match
     * @return True if the password matches the repeated password, false otherwise
     */
    public static boolean isPasswordMatching(EditText editTextPw, EditText editTextRepeatPw, String passwordsNotEqual) {
        boolean isPasswordMatch = getString(editTextPw).equals(getString(editTextRepeatPw));
        if (!isPasswordMatch) {
            editTextRepeatPw.setError(passwordsNotEqual);
        }

        return isPasswordMatch;
    }

    private static String getString(EditText editText) {
        return editText.getText().toString();
    }
}
