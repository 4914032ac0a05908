/*
 * Edit states: PDF sharing, deletion, or no editing at all.
 */
package com.zaltafen.pmx_client.enums;

public enum EditMode {
    PDF_SHARING, DELETION, NONE
}
