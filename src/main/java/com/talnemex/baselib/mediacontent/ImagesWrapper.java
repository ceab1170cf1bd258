/*
 * Presents a list of images as a single image. One entry is current, and most getters delegate to
 * it. The size-based URL getters first switch the current entry to the image whose aspect ratio is
 * closest to the requested size, so later getters refer to that image. The starting index is drawn
 * with StdRandom. The list and the index are parceled in that order.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.utils.StdRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ImagesWrapper implements IImage {

	ArrayList<IImage> images = new ArrayList<IImage>();
	int currentIndex;     
	
	public ImagesWrapper(List<? extends IImage> imgs) {
		images.addAll(imgs);
		// The starting index comes from StdRandom, using the list size.
		currentIndex = StdRandom.uniform(imgs.size());
		
	}

	
	public ImagesWrapper(Parcel source) {
		// Reads the list and then the index, in the same order writeToParcel writes them.
		source.readList(images, getClass().getClassLoader());
		currentIndex = source.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(images);
		dest.writeInt(currentIndex);
	}



	@Override
	public String getImageUrl() {
		return getCurrentImage().getImageUrl();
	}

	@Override
	public String getTemplateUrl() {
		return getCurrentImage().getTemplateUrl();
	}

	@Override
	public String getImageUrl(int width, int height) {
		return findImageBySize(width, height).getImageUrl(width, height);
	}

	@Override
	public String getImageUrl(int width, int height, ImageView.ScaleType scaleType) {
		return findImageBySize(width, height).getImageUrl(width, height, scaleType);
	}



	@Override
	public int getOriginalWidth() {
		return getCurrentImage().getOriginalWidth();
	}

	@Override
	public int getOriginalHeight() {
		return getCurrentImage().getOriginalHeight();
	}

	
	@Override
	public int getRefreshRate() {
		return getCurrentImage().getRefreshRate();
	}
	
	@Override
	public int getRefreshRate(TimeUnit unit) {
		return getCurrentImage().getRefreshRate(unit);
	}

	@Override
	public boolean isEmpty() {
		// Returns false whatever the list holds.
		return false;
	}
	
	private IImage getCurrentImage() {
		return images.get(currentIndex);
	}

	private float aspectDiff(int at,float aimAspec){
		IImage im = images.get(at);
		// An image with zero height scores Float.MAX_VALUE, so it can never beat a measurable
		// image. A 1920x1080 image against a 16:9 target scores about 0.
		if (im.getOriginalHeight() == 0) {
			return Float.MAX_VALUE;
		}
		
		return Math.abs(aimAspec - (1.0f * im.getOriginalWidth()) / im.getOriginalHeight());		
	}


	// Selects the image whose aspect ratio is closest to the requested size and makes it current.
	private IImage findImageBySize(float w,float h){
		// A zero height would make the target ratio undefined, so the current image is kept.
		if (h == 0) {
			return getCurrentImage();
		}
		
		float aimAspec = w / h;
		
		// Uses strict less-than, so the current image wins ties. For a 300x200 target (aspect
		// 1.5), a 4:3 image (diff 0.167) beats a 16:9 one (diff 0.278).
		int bestIndex = currentIndex;
		float curAspDiff = aspectDiff(bestIndex, aimAspec);
		
		for (int i = 0; i < images.size(); i++) {

			float aspDiff = aspectDiff(i, aimAspec);
			
			if(aspDiff < curAspDiff){
				bestIndex = i;
				curAspDiff = aspDiff;
			}
		}
		
		// Selection is sticky: later calls such as getImageUrl() or getOriginalWidth() use this
		// image until another size lookup changes it.
		currentIndex = bestIndex;
		return getCurrentImage();
	}
	
	
	public static final Parcelable.Creator<ImagesWrapper> CREATOR = new Parcelable.Creator<ImagesWrapper>() {

		@Override
		public ImagesWrapper createFromParcel(Parcel source) {
			return new ImagesWrapper(source);
		}


		@Override
		public ImagesWrapper[] newArray(int size) {
			return new ImagesWrapper[size];
		}
	};

}
