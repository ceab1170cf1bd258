package com.talnemex.baselib.parcelables;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.util.SparseArray;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The base item class to implement Parcelable interface item
 */
public abstract class BaseParcelable implements Parcelable {
    private final static String TAG = "BaseParcelable";
    protected static final String EMPTY_STRING = "";
    private static final Random RAND = new Random();
    /**
     * Large arrays never enter the parcel. They stay in this process-local cache of 10 entries,
     * and only a random int key is written, so reading works only in the same process and before
     * eviction.
     */
    private static final LruCache<Integer, Parcelable[]> ITEMS = new LruCache<>(10);
    /**
     * A resource id value reused as the null marker in int slots. Any real size or tag equal to it
     * would read back as null.
     */
    protected static final int FLAG_NULL = R.id.null_value;

    @SuppressWarnings("WeakerAccess")
    protected static ClassLoader getClassLoader() {
        return ParcelUtil.mBundleClassLoader;
    }

    protected static void writeLargeArray(List<? extends Parcelable> parcelables, Parcel dest) {
        final Parcelable[] array;
        if (parcelables != null) {
            array = parcelables.toArray(new Parcelable[parcelables.size()]);
        } else {
            array = null;
        }
        writeLargeArray(array, dest);
    }

    /**
     * A null array still writes a fresh key but stores nothing, so readLargeArray returns null for
     * it.
     */
    protected static void writeLargeArray(Parcelable[] parcelables, Parcel dest) {
        final int arrId = RAND.nextInt();
        if (parcelables != null) {
            ITEMS.put(arrId, parcelables);
        }
        dest.writeInt(arrId);
    }

    protected static Parcelable[] readLargeArray(Parcel in) {
        final int arrId = in.readInt();
        // Returns null when the key was never stored or has been evicted.
        return ITEMS.get(arrId);
    }

    @Override
    public int describeContents() {
        // writeParcelableItem writes this value as the item header. Subclasses such as Event
        // override it to act as a type tag.
        return 0;
    }

    protected static Bundle readBundle(Parcel in) {
        return in.readBundle(getClassLoader());
    }

    /**
     * Writes value to Parcel. Value can be null.
     *
     * @param value Value to write
     * @param flags The parcelable flags
     * @param dest  Parcel to write
     */
    public static void writeParcelableItem(final Parcelable value, final int flags, final Parcel dest) {
        // Layout: one int header (describeContents or FLAG_NULL), then the body only when the
        // value is non-null.
        if (value != null) {
            dest.writeInt(value.describeContents());
            value.writeToParcel(dest, flags);
        } else {
            dest.writeInt(FLAG_NULL);
        }
    }

    /**
     * Writes list of parcelables to the Parcel. List can be null.
     *
     * @param list  List to write
     * @param flags The parcelable flags
     * @param dest  Parcel to write
     */
    public static <T extends Parcelable> void writeParcelableTypedList(final List<T> list, final int flags, final Parcel dest) {
        // Layout: FLAG_NULL for a null list, 0 for an empty one. Otherwise: size, the first
        // element's class name, then bodies with no per-item header.
        if (list == null) {
            dest.writeInt(FLAG_NULL);
            return;
        }

        if (list.isEmpty()) {
            dest.writeInt(0);
            return;
        }

        final int size = list.size();
        dest.writeInt(size);
        // One creator, taken from the first element's class, reads every body. All elements must
        // therefore share that class, and none may be null.
        writeParcelableCreator(list.get(0), dest);
        for (int i = 0; i < size; i++) {
            final T value = list.get(i);
            value.writeToParcel(dest, flags);
        }
    }

    /**
     * Reads list of parcelables from the Parcel. List can be null.
     */
    public static <T extends Parcelable> ArrayList<T> readParcelableTypedList(final Parcel in) {
        final int size = in.readInt();
        final ArrayList<T> res;
        // FLAG_NULL gives null, 0 gives an empty list, anything else is the element count.
        if (size == FLAG_NULL) {
            res = null;
        } else {
            res = new ArrayList<>(size);
            if (size != 0) {
                readParcelableTypedListInternal(in, res, size);
            }
        }
        return res;
    }

    /**
     * Reads list of parcelables from the Parcel into the given list.
     */
    public static <T extends Parcelable> void readParcelableTypedList(final Parcel in, final List<T> res) {
        final int size = in.readInt();
        // This overload appends into the caller's list. Null and empty both leave it unchanged.
        if (size != FLAG_NULL && size != 0) {
            readParcelableTypedListInternal(in, res, size);
        }
    }

    private static <T extends Parcelable> void readParcelableTypedListInternal(final Parcel in, final List<T> res, final int size) {
        final Creator<T> creator = readParcelableCreator(getClassLoader(), in);
        // If the class name cannot be resolved to a CREATOR, nothing is added.
        if (creator != null) {
            for (int i = 0; i < size; i++) {
                final T parcelable = creator.createFromParcel(in);
                res.add(parcelable);
            }
        }
    }

    /**
     * Reads parcelable constructor from Parcel
     *
     * @param loader The classloader
     * @param in     The parcel to read from
     * @return The parcelable object constructor
     */
    private static <T extends Parcelable> Constructor<T> readParcelableConstructor(ClassLoader loader, final Parcel in) {
        // Needs a public constructor taking Parcel. On any failure the error is logged and null is
        // returned.
        final String name = in.readString();
        Constructor<T> result = null;
        if (name != null) {
            try {
                final Class<T> cls = (Class<T>) (loader == null ? Class.forName(name) : Class.forName(name, true, loader));
                result = cls.getConstructor(Parcel.class);
            } catch (Exception e) {
                LogTv.e(TAG, "error creating parcelable for name ", name, e);
            }
        }

        return result;
    }

    /**
     * Reads parcelable creator from Parcel
     *
     * @param loader The classloader
     * @param in     The parcel to read from
     * @return The parcelable creator
     */
    public static <T extends Parcelable> Parcelable.Creator<T> readParcelableCreator(ClassLoader loader, final Parcel in) {
        // Loads the named class, running its static initialisers, and reads its public static
        // CREATOR field. Any exception is logged and gives null.
        final String name = in.readString();
        Parcelable.Creator<T> result = null;
        if (name != null) {
            try {
                final Class<T> cls = (Class<T>) (loader == null ? Class.forName(name) : Class.forName(name, true, loader));
                final Field creator = cls.getField("CREATOR");
                result = (Parcelable.Creator<T>) creator.get(null);
            } catch (Exception e) {
                LogTv.e(TAG, "error creating parcelable for name ", name, e);
            }
        }

        return result;
    }

    /**
     * Writes parcelable class name to Parcel.
     *
     * @param p    The parcelable
     * @param dest The parcel to write
     */
    public static void writeParcelableCreator(final Parcelable p, final Parcel dest) {
        // Stores the runtime class name. The reader must be able to load a class of that exact
        // name with a public CREATOR.
        final String name = p.getClass().getName();
        dest.writeString(name);
    }

    /**
     * Reads parcelable from Parcel. Value can be null.
     *
     * @param creator The creator contains class with parcelable item
     * @param source  Parcel item will be read from
     * @return The readed item
     */
    public static <T extends Parcelable> T readParcelableItem(Parcel source, Parcelable.Creator<T> creator) {
        final int hasContent = source.readInt();
        // Any header other than FLAG_NULL counts as present; its value is otherwise ignored.
        return hasContent == FLAG_NULL ? null : creator.createFromParcel(source);
    }

    protected static String makeUrl(final URL masterUrl, String localUrl) {
        return Util.convertUrl(masterUrl, localUrl);
    }

    protected static Date readDate(Parcel source) {
        final long value = source.readLong();
        // Any negative value reads as null, so a pre-1970 date written by writeDate comes back
        // null. writeDate writes -1 for null.
        return value < 0 ? null : new Date(value);
    }

    protected static void writeDate(Date date, Parcel dest) {
        if (date == null) {
            dest.writeLong(-1L);
        } else {
            dest.writeLong(date.getTime());
        }
    }

    protected static void writeSparseArray(SparseArray<?> array, Parcel dest) {
        // Null is marked with FLAG_NULL. Otherwise: size, then key and value pairs, with values
        // written by writeValue.
        if (array == null) {
            writeNull(dest);
            return;
        }

        final int size = array.size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeInt(array.keyAt(i));
            dest.writeValue(array.valueAt(i));
        }
    }

    protected static SparseArray<String> readStringSparseArray(Parcel source) {
        // FLAG_NULL or the size, as writeSparseArray writes them.
        final int size = source.readInt();
        if (size == FLAG_NULL) {
            return null;
        }

        final SparseArray<String> res = new SparseArray<>(size);
        for (int i = 0; i < size; i++) {
            res.append(source.readInt(), (String) source.readValue(getClassLoader()));
        }
        return res;
    }

    /**
     * arr1 must be non-null, and every value in arr1 must be non-null. Pairs are compared by
     * index, so both arrays must hold the same keys in the same order.
     */
    protected static <T> boolean equalsSparseArray(SparseArray<T> arr1, SparseArray<T> arr2) {
        if (arr1.equals(arr2)) {
            return true;
        }

        final int size = arr1.size();
        if (size != arr2.size()) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            final int key1 = arr1.keyAt(i);
            final int key2 = arr2.keyAt(i);
            if (key1 != key2) {
                return false;
            }

            final T val1 = arr1.valueAt(i);
            final T val2 = arr2.valueAt(i);
            if (!val1.equals(val2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two implementations of {@link Bundle} class.
     *
     * @param b1 bundle one to compare
     * @param b2 bundle two to compare
     * @return {@code true} if objects are equal, {@code false} otherwise
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean equalBundles(final Bundle b1, final Bundle b2) {
        // Two nulls are equal, and a null against a non-null is not.
        if (b1 == null) {
            return b2 == null;
        }

        if (b2 == null) {
            return false;
        }

        // Sizes must match first. Every key of b1 is then checked, so a key missing from b2 fails
        // unless both sides map to null.
        if (b1.size() != b2.size()) {
            return false;
        }

        final Set<String> keys = b1.keySet();

        for (final String key : keys) {
            final Object obj1 = b1.get(key);
            final Object obj2 = b2.get(key);

            // Nested bundles are compared recursively. Other values use equals, so arrays match
            // only when they are the same instance.
            if ((obj1 instanceof Bundle) && (obj2 instanceof Bundle)) {
                if (!equalBundles((Bundle) obj1, (Bundle) obj2)) {
                    return false;
                }

            } else {
                if (obj1 == null) {
                    // A null value in b1 matches only if b2 actually contains the key with a null
                    // value.
                    if ((obj2 != null) || !b2.containsKey(key)) {
                        return false;
                    }

                } else {
                    if (!obj1.equals(obj2)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static void writeNull(Parcel dest) {
        dest.writeInt(FLAG_NULL);
    }

    private static boolean isNull(Parcel source) {
        return source.readInt() == FLAG_NULL;
    }
}
