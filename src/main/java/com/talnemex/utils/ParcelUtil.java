package com.talnemex.utils;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.bugsnag.AppBugsnag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Auxiliary class to work with parcelable objects and their serialization/deserialization.
 * <p>
 * Holds default bundle class loader! Should be set before deserialization
 */
public abstract class ParcelUtil {

    private static final String TAG = "ParcelUtil";

    private static final int PARCEL_CHUNK_SIZE = 64 * 1024; // 64K
    private static final int ZIP_BUFFER = 4 * 1024; // 4K

    /**
     * Static and shared by every caller of deserialize(File).
     */
    public static ClassLoader mBundleClassLoader;

    /**
     * Payload of the given Uri should be a string. This function generates filename from
     * the string payload
     */
    public static String getCacheName(String uri) {
        String fileName = null;
        // Returns null for a null or empty string and for anything shorter than 8 characters;
        // otherwise drops the first 7 characters and hashes the rest, so "abcdefgh" is hashed from
        // "h".
        if (!TextUtils.isEmpty(uri) && uri.length() >= 8) {
            String payload = uri.substring(7);
            fileName =  Util.md5hash(Uri.encode(payload));
        }
        return fileName;
    }

    /**
     * Save Parcel to file
     */
    public static void save(Parcel parcel, File file) {
        // An empty parcel deletes the file instead of writing zero bytes, so a later load or
        // deserialize sees no file and falls back to its default.
        if (parcel.dataSize() > 0) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(parcel.marshall());
            } catch (Throwable t) {
                LogTv.e(TAG, t);
            } finally {
                FileUtil.closeSilent(out);
            }
        } else {
            file.delete();
        }
    }

    /**
     * Load from the given file to the Parcel.
     */
    public static Parcel load(File file, int cbChunk) {
        // Always returns an obtained Parcel, even when the file is missing or reading fails, in
        // which case it holds no data or only what was read before the error; the caller owns it
        // and should recycle it.
        Parcel parcel = Parcel.obtain();
        if (file != null && file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                load(parcel, in, cbChunk);
            } catch (Throwable t) {
                LogTv.e(TAG, t);
            } finally {
                FileUtil.closeSilent(in);
            }
        }
        return parcel;
    }

    /**
     * Compress Parcel into file
     */
    public static void pack(Parcel parcel, File file) {
        if (parcel.dataSize() > 0) {
            FileOutputStream os = null;
            DeflaterOutputStream out = null;
            Deflater deflater = null;
            try {
                os = new FileOutputStream(file);
                deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
                out = new DeflaterOutputStream(
                        os,
                        deflater,
                        ZIP_BUFFER);
                byte[] data = parcel.marshall();
                out.write(data, 0, data.length);
                // finish() pushes out the last compressed block before the streams are closed.
                out.finish();
            } catch (Throwable th) {
                LogTv.e(TAG, th);
            } finally {
                // Closing the deflater stream also closes the file stream underneath, so the
                // second close has nothing left to do. The stream does not end a deflater it was
                // given, so that is done here.
                FileUtil.closeSilent(out);
                FileUtil.closeSilent(os);
                if (deflater != null) {
                    deflater.end();
                }
            }
        } else {
            file.delete();
        }
    }

    /**
     * Save Parcelable object to file
     */
    public static void pack(Parcelable object, File file) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        pack(parcel, file);
        // Reached even when compression fails, because pack(Parcel, File) catches all errors; it
        // is skipped only if writeToParcel throws.
        parcel.recycle();
    }

    /**
     * Load Parcel from the compressed file
     */
    public static Parcel unpack(File file, int cbChunk) {
        Parcel parcel = Parcel.obtain();
        if (file.exists()) {
            FileInputStream in = null;
            InflaterInputStream inflaterStream = null;
            Inflater inflater = null;
            try {
                in = new FileInputStream(file);
                inflater = new Inflater(true);
                inflaterStream = new InflaterInputStream(in,
                        inflater, ZIP_BUFFER);
                load(parcel, inflaterStream, cbChunk);
            } catch (Throwable th) {
                LogTv.e(TAG, th);
            } finally {
                FileUtil.closeSilent(inflaterStream);
                FileUtil.closeSilent(in);
                // The stream does not end an inflater it was given.
                if (inflater != null) {
                    inflater.end();
                }
            }
        }
        return parcel;
    }

    /**
     * Load Parcel from the stream
     */
    public static void load(Parcel parcel, InputStream stream, int cbChunk) throws IOException {
        // The buffer starts at twice the chunk size and grows by one chunk whenever it fills, so a
        // chunk of 64K gives 128K first, then 192K, 256K and so on.
        byte[] buffer = new byte[cbChunk << 1]; // *2
        byte[] data = buffer;
        int cbTotal = 0;
        for (; ; ) {
            // Reads into the unused tail of the buffer; the loop ends only when the stream reports
            // end of data with -1.
            int cb = stream.read(data, cbTotal, data.length - cbTotal);
            if (cb < 0) {
                break;
            }
            cbTotal += cb;
            if (cbTotal >= data.length) {
                byte[] temp = new byte[data.length + cbChunk];
                System.arraycopy(data, 0, temp, 0, cbTotal);
                data = temp;
            }
        }
        // Only the cbTotal bytes actually read are unmarshalled, never the spare capacity.
        // Rewinding to 0 lets callers read from the start.
        parcel.unmarshall(data, 0, cbTotal);
        parcel.setDataPosition(0);
    }

    /**
     * Serialize Bundle into the file
     */
    public static void serialize(File file, Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        ParcelUtil.save(parcel, file);
        parcel.recycle();
    }

    /**
     * Serialize ByteBuffer to the file
     */
    public static void serialize(File file, ByteBuffer data) {
        FileChannel channel =  null;
        try {
            channel = new FileOutputStream(file).getChannel();
            // Writes from the buffer's position to its limit and advances the position.
            channel.write(data);
        } catch (Throwable t) {
            LogTv.e(TAG, t.getMessage());
        } finally {
            FileUtil.closeSilent(channel);
        }
    }

    /**
     * Serialize Parcelable object to the file
     */
    public static void serialize(File file, Parcelable data) {
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        ParcelUtil.save(parcel, file);
        parcel.recycle();
    }

    /**
     * Deserialize Parcelable object from the file
     */
    public static <T extends Parcelable> T deserilaize(File file, Parcelable.Creator<T> creator, T defaultValue) {
        try {
            if (file.exists()) {
                // Missing or unreadable data reaches the creator as an empty or partial parcel;
                // any exception it throws is caught and defaultValue is returned.
                Parcel parcel = ParcelUtil.load(file, PARCEL_CHUNK_SIZE);
                return creator.createFromParcel(parcel);
            }
        } catch (Throwable th) {
            LogTv.e(TAG, th);
        }
        return defaultValue;
    }

    /**
     * Deserialize ByteBuffer from the file
     */
    public static void deserialize(File file, ByteBuffer data) {
        if (file.exists()) {
            FileChannel channel = null;
            try {
                channel = new FileInputStream(file).getChannel();
                // clear() resets position and limit so the read fills the buffer from the start;
                // only one read call is made.
                data.clear();
                channel.read(data);
            } catch (Throwable t) {
                LogTv.e(TAG, t.getMessage());
                AppBugsnag.bugsnagNotify(t, file.getName());
            } finally {
                FileUtil.closeSilent(channel);
            }
        }
    }

    /**
     * Deserialize Bundle from the file
     */
    public static Bundle deserialize(File cacheFile) {
        try {
            if (cacheFile.exists()) {
                Parcel parcel = ParcelUtil.load(cacheFile, PARCEL_CHUNK_SIZE);
                // Uses the class loader set by setClassLoader, so that must be called before
                // deserializing bundles that hold custom Parcelables.
                return parcel.readBundle(mBundleClassLoader);
            }
        } catch (Throwable t) {
            AppBugsnag.bugsnagNotify(t, cacheFile.getName());
        }
        return null;
    }

    /**
     * Helper to write Parcel version
     */
    public static void writeVersion(Parcel parcel, int version) {
        parcel.writeInt(version);
    }

    /**
     * Check if parcel has same version that we expect to load
     * @param version max supported version
     * @throws Exception in case if parcel has unexpected version
     */
    public static int checkVersion(Parcel parcel, int version) throws Exception {
        // The version must match exactly; any other value throws. writeVersion has to be called
        // first, at the same point in the write order.
        int actualParcelVersion = parcel.readInt();
        if (actualParcelVersion != version) {
            throw new Exception("Unsupported version");
        }
        return actualParcelVersion;
    }

    /**
     * Write boolean value into parcel
     */
    public static void writeBoolean(Parcel parcel, boolean b) {
        // Stored as one byte, and only 1 reads back as true.
        parcel.writeByte((byte) (b ? 1 : 0));
    }

    /**
     * Read boolean value from parcel
     */
    public static boolean readBoolean(Parcel parcel) {
        return parcel.readByte() == 1;
    }

    public static void writeDate(Parcel parcel, Date date) {
        // A null date is written as 0, so readDate returns a Date at epoch 0 and never null.
        parcel.writeLong(date == null ? 0 : date.getTime());
    }

    public static Date readDate(Parcel parcel) {
        Date res = new Date();
        res.setTime(parcel.readLong());
        return res;
    }

    /**
     * On application exit delete all cached files
     *
     * @param folder Folder with cached files
     */
    public static void clearFolderOnExit(File folder) {
        if (folder != null && folder.exists() && folder.isDirectory()) {
            // Only direct children are marked, and deletion happens only when the JVM exits
            // normally.
            for (File file : folder.listFiles()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Set default bundle class loader.
     */
    public static final void setClassLoader(ClassLoader cl) {
        mBundleClassLoader = cl;
    }
}
