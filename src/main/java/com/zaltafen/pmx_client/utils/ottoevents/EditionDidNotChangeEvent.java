/*
 * Carries the Edition reported as unchanged, held in a public mutable field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

public class EditionDidNotChangeEvent {

    public Edition mEdition;

    public EditionDidNotChangeEvent(Edition edition){
        mEdition = edition;
    }
}
