package com.talnemex.baselib.parcelables;

import android.os.Parcelable;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

/**
 * Interface represents image. The items of this type can be parcelable
 */
public interface IImage extends Parcelable {

    /**
     * Gets url of default size image
     */
    String getImageUrl();

    /**
     * Gets url of image by template
     */
    String getTemplateUrl();

    /**
     * Gets url of image by requested size
     *
     * @param width  width in pixels
     * @param height height in pixels
     * @return Url
     */
    String getImageUrl(int width, int height);

    /**
     * Gets url of image by requested size and scale type
     *
     * @param width     width in pixels
     * @param height    height in pixels
     * @param scaleType scale type will be applied to crop image if need
     * @return Url
     */
    String getImageUrl(int width, int height, ImageView.ScaleType scaleType);

    /**
     * Original width of image
     */
    int getOriginalWidth();

    /**
     * Original height of image
     */
    int getOriginalHeight();

    /**
     * Refresh rate of image
     */
    int getRefreshRate();

    /**
     * Refresh rate of image converted to specified TimeUnit
     */
    int getRefreshRate(TimeUnit unitToConverted);

    /**
     * Checks if image has not set parameters
     */
    boolean isEmpty();
}
