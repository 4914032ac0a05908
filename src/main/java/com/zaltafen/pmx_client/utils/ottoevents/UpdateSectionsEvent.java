/*
 * Stateless marker class carrying no payload beyond its own type.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class UpdateSectionsEvent {
}
