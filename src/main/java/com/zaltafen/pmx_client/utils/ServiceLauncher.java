/*
 * Starts LocationObserverService through an Intent that carries the kiosk Place as an extra.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.Intent;

import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.utils.location.LocationObserverService;

public class ServiceLauncher {

    public static void startLocationObserverService(Context context, Place kioskLocation) {
        Intent intent = new Intent(context, LocationObserverService.class);
        // The service has to read the place back under this exact key.
        intent.putExtra("intent_key_kiosk_location", kioskLocation);
        context.startService(intent);
    }

}
