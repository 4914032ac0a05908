/*
 * Carries a parsed Edition in a final field that cannot be reassigned.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

public class EditionParsedEvent {

    public final Edition mEdition;

    public EditionParsedEvent(Edition edition){
        this.mEdition = edition;
    }
}
