/*
 * Base class for parcelable, paged item lists. Besides the loaded items, it holds loader
 * arguments, a loader id and the total count reported for the whole set. writeToParcel writes the
 * bundle, loader id, total and a ParcelableCollection in that order, and the Parcel constructor
 * reads them back in the same order. Subclasses supply the title, filter flag, sort key, loader
 * arguments and copying.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.ParcelableCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseItemsCollection<T extends Parcelable> extends BaseParcelable {

	public static final int COLLECTIONS_LIMIT = 20;

	protected ArrayList<T> items;

	protected Bundle taskArgs = new Bundle();
	protected int loaderId;

	protected int total;

	public BaseItemsCollection() {
	}

	@Override
	public int describeContents() {
		return IBase.TYPE_COLLECTION;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeBundle(taskArgs);
		dest.writeInt(loaderId);
		dest.writeInt(total);
		// Null items are written as an empty collection, so the parcel always holds a collection
		// to read back.
		dest.writeParcelable(new ParcelableCollection(items == null ? Collections.<T>emptyList() : items), flags);
	}

	public BaseItemsCollection(Parcel source) {
		// The read order must match writeToParcel exactly, or every later field is misread.
		taskArgs = source.readBundle(getClass().getClassLoader());
		loaderId = source.readInt();
		total = source.readInt();
		ParcelableCollection collection = source.readParcelable(getClass().getClassLoader());
		items = collection.getList();
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> itms) {
		if (itms != null) {
			// Copies the element references into a new list, so later changes to the caller's list
			// do not affect this collection.
			items = new ArrayList<T>(itms.size());
			items.addAll(itms);
		} else {
			items = null;
		}
	}

	public Bundle getTaskArgs() {
		return taskArgs;
	}

	public abstract BaseItemsCollection copyCollection();

	public abstract Bundle getLoaderArgs();

	@NonNull
	public abstract String getFilterFlag();

	public int getLoaderId() {
		return loaderId;
	}

	public abstract String getTitle();

	public abstract String getSortBy();

	public abstract void setTitleAndFilterFlag(String title);

	public void removeItem(Object it) {
		boolean isRemoved = getItems().remove(it);
		// The total drops only when an item was really removed. With 20 of 50 loaded, removing one
		// leaves 19 of 49, so shouldLoadNextPage still holds.
		if (isRemoved) {
			total--;
		}
	}

	public int getTotal() {
		return total;
	}

	public boolean shouldLoadNextPage() {
		// For example, 20 loaded of 45 gives true. This requires items to be non-null.
		return items.size() < total;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BaseItemsCollection)) return false;

		BaseItemsCollection<?> that = (BaseItemsCollection<?>) o;

		// total is not part of equality. hashCode uses only the bundle's size, not its contents.
		if (!equalBundles(taskArgs, that.taskArgs)) return false;
		if (loaderId != that.loaderId) return false;
		return items != null ? items.equals(that.items) : that.items == null;
	}

	@Override
	public int hashCode() {
		int result = taskArgs != null ? taskArgs.size() : 0;
		result = 31 * result + loaderId;
		result = 31 * result + (items != null ? items.hashCode() : 0);
		return result;
	}
}
