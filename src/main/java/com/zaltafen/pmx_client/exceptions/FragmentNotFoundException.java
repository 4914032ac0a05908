/*
 * Checked exception naming the Fragment class that was looked for; the message prints the Class
 * object, so it reads "class" plus the full name.
 */
package com.zaltafen.pmx_client.exceptions;

import android.support.v4.app.Fragment;

public class FragmentNotFoundException extends Exception {

    public <T extends Fragment> FragmentNotFoundException(Class<T> fragmentClass) {
        super("No fragement found of type: " + fragmentClass);
    }
}
