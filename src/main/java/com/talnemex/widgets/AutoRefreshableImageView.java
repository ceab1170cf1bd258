package com.talnemex.widgets;

import com.talnemex.baselib.parcelables.IImage;

/**
 * An image view that loads its picture from an image entity and may refresh it periodically.
 */
public interface AutoRefreshableImageView {

	void setImageLoadingListener(BaseImageView.ImageLoadingListener loadingListener);

	void setImageLoadingFailedListener(BaseImageView.ImageLoadingFailedListener failedListener);

	void setImageEntity(IImage image);
}
