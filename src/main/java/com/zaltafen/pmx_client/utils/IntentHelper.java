/*
 * Builds share intents: one targets email apps through a mailto URI with subject and body extras,
 * the other sends plain text to any app that accepts ACTION_SEND.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    public static Intent getEmailShareIntent(String toMail, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the recipient
        // goes in the URI rather than in an extra.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toMail, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return emailIntent;
    }

    public static Intent getBaseSendTextIntent(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sendIntent;
    }

}
