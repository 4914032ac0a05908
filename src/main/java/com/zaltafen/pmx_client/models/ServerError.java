/*
 * Gson target for an error response carrying a list of message strings.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerError {

	@SerializedName("errors")
	public List<String> mErrors;

}
