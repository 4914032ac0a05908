/*
 * Carries a PDF file path in a mutable public field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class PDFBitmapSetEvent {

    public String mPDFFilePath;

    public PDFBitmapSetEvent(String PDFFilePath) {
        mPDFFilePath = PDFFilePath;
    }
}
