/*
 * Gson model holding only a device id under the JSON key uuid.
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.annotations.SerializedName;

public class UserDevice {
    @SerializedName("uuid")
    public String mDeviceId;
}
