package com.zaltafen.pmx_client.utils;

import android.support.v4.content.FileProvider;

/**
 * This is a generic class that extends the {@link FileProvider}.
 */
public class GenericFileProvider extends FileProvider {

}
