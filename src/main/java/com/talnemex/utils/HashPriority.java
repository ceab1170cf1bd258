package com.talnemex.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Items grouped by an integer priority in [min, max]. The lists it returns go from the lowest to the
 * highest priority, so a caller walking them from the end reaches the highest priority first and,
 * within one priority, the item put first.
 */
final class HashPriority<T> {
	private final int mMin;
	private final ArrayList<ArrayList<T>> mBuckets;
	private int mSize;

	public HashPriority(int min, int max) {
		mMin = min;
		mBuckets = new ArrayList<ArrayList<T>>(max - min + 1);
		for (int i = min; i <= max; i++) {
			mBuckets.add(new ArrayList<T>());
		}
	}

	public void put(int priority, T item) {
		bucket(priority).add(item);
		mSize++;
	}

	public void remove(int priority, T item) {
		if (bucket(priority).remove(item)) {
			mSize--;
		}
	}

	public int getSize() {
		return mSize;
	}

	/**
	 * A new list of the items with priority >= the given one.
	 */
	public List<T> getHigherAndEqual(int priority) {
		return collect(priority - mMin, mBuckets.size() - 1);
	}

	/**
	 * A new list of the items with priority < the given one.
	 */
	public List<T> getLower(int priority) {
		return collect(0, priority - mMin - 1);
	}

	private List<T> collect(int from, int to) {
		final ArrayList<T> result = new ArrayList<T>();
		for (int i = Math.max(0, from); i <= Math.min(mBuckets.size() - 1, to); i++) {
			final ArrayList<T> bucket = mBuckets.get(i);
			// Reversed, so that walking the result backwards gives this priority's items in the
			// order they were put.
			for (int j = bucket.size() - 1; j >= 0; j--) {
				result.add(bucket.get(j));
			}
		}
		return result;
	}

	private ArrayList<T> bucket(int priority) {
		return mBuckets.get(index(priority));
	}

	/**
	 * Priorities outside [min, max] are stored as min or max.
	 */
	private int index(int priority) {
		return Math.max(0, Math.min(mBuckets.size() - 1, priority - mMin));
	}
}
