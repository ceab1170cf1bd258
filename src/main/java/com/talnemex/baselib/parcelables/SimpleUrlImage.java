package com.talnemex.baselib.parcelables;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

/**
 * Simple implementation of image interface. The items of this type can be parcelable.
 * Defines url as source image
 */
public class SimpleUrlImage extends BaseItem implements IImage {

    /**
     * The url is null here. getUrl returns "", yet isEmpty still reports false.
     */
    public static final SimpleUrlImage EMPTY = new SimpleUrlImage();

    private String url;

    /**
     * Simple image initializer
     *
     * @param url The url of the main image
     */
    public SimpleUrlImage(String url) {
        // The url is the only state. Size, scale and refresh queries are all answered from it or
        // with 0.
        this.url = url;
    }

    @NonNull
    public String getUrl() {
        // A null url is returned as "".
        return url == null ? "" : url;
    }

    /**
     * Itemized parcelable initializer
     *
     * @param source Parcel item will be read from
     */
    protected SimpleUrlImage(Parcel source) {
        url = source.readString();
    }

    /**
     * Empty parcelable constructor for early initialization
     */
    private SimpleUrlImage() {

    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the url is written, matching the Parcel constructor.
        dest.writeString(url);
    }

    @Override
    public String getImageUrl() {
        return getUrl();
    }

    @Override
    public String getTemplateUrl() {
        return getUrl();
    }

    /**
     * The requested size and scale type are ignored; every URL getter returns the same url.
     */
    @Override
    public String getImageUrl(final int width, final int height) {
        return getUrl();
    }

    @Override
    public String getImageUrl(final int width, final int height, final ImageView.ScaleType scaleType) {
        return getUrl();
    }

    /**
     * Dimensions and refresh rate are unknown for a bare url, so these return 0.
     */
    @Override
    public int getOriginalWidth() {
        return 0;
    }

    @Override
    public int getOriginalHeight() {
        return 0;
    }

    @Override
    public int getRefreshRate() {
        return 0;
    }

    @SuppressWarnings("unused")
    @Override
    public int getRefreshRate(final TimeUnit unit) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        // Always false, even for EMPTY or a null url.
        return false;
    }

    /**
     * Parcelable creator
     */
    public static final Creator<SimpleUrlImage> CREATOR = new Creator<SimpleUrlImage>() {
        @Override
        public SimpleUrlImage createFromParcel(final Parcel source) {
            return new SimpleUrlImage(source);
        }

        @Override
        public SimpleUrlImage[] newArray(final int size) {
            return new SimpleUrlImage[size];
        }
    };
}
