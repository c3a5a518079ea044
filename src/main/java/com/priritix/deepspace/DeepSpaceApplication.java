/*
 * Initialises the shared image loader with its default settings when the process starts, before
 * any activity or service runs.
 */
package com.priritix.deepspace;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Universal Image Loader must be configured once before any screen displays or loads an image.
 */
public class DeepSpaceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Built from the application context, so the loader holds no activity.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
