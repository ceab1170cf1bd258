/*
 * Builds a home-screen shortcut. Picasso loads the image at uri, and the bitmap is composed into a
 * launcher-sized icon with a translucent badge holding the app icon. An install-shortcut broadcast
 * is then sent with a view intent for content. A failed load ends silently, and errors while
 * composing are logged.
 */
package com.talnemex.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.widgets.BaseImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class Shortcut {
    public static final String SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
    // Picasso keeps only a weak reference to a Target: held here until it answers
    private static final Set<Target> sLoading = new HashSet<>();

    // radius is the badge circle radius in pixels
    public static void create(final String uri, final String name, final Uri content, final float radius) {
        BaseImageView.getPicasso(ApplicationBase.getInstance()).load(uri).into(new Target() {
            {
                // Registered as soon as the target is built, so it stays reachable until one of
                // the callbacks removes it.
                sLoading.add(this);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable drawable) {
                sLoading.remove(this);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                sLoading.remove(this);
                try {
                    ApplicationBase app = ApplicationBase.getInstance();
                    final Resources res = app.getResources();
                    final float size = res.getDimension(android.R.dimen.app_icon_size);
                    // The icon is a square at the system app icon size. The loaded bitmap is drawn
                    // unscaled, offset by half the radius, and anything past the edge is cut off.
                    final Bitmap icon = Bitmap.createBitmap((int) size, (int) size, bitmap.getConfig());
                    Canvas c = new Canvas(icon);
                    Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    final float wOffset = radius / 2f;
                    final float hOffset = radius / 2f;
                    c.drawBitmap(bitmap, wOffset, hOffset, bitmapPaint);
                    // The badge centre sits one radius in from the bottom-right corner, e.g. size
                    // 48 and radius 12 put it at (36, 36), so the circle touches both edges.
                    final float x = size - radius;
                    final float y = size - radius;
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setColor(Color.GRAY);
                    p.setAlpha(140);
                    c.drawCircle(x, y, radius, p);
                    p.setColor(Color.WHITE);
                    p.setAlpha(120);

                    // Second pass of the same circle in semi-transparent white over the grey.
                    c.drawCircle(x, y, radius, p);
                    final Bitmap iconOverlay = BitmapFactory.decodeResource(res, R.drawable.icon);
                    // side of the square inscribed into the badge circle
                    final float lSide = 1.4142f * radius;
                    // With radius 12 the side is about 17, so the app icon spans roughly 27.5 to
                    // 44.5 on each axis.
                    final float left = x - lSide / 2f;
                    final float top = y - lSide / 2f;
                    c.drawBitmap(iconOverlay, null,
                            new RectF(left, top, left + lSide, top + lSide),
                            bitmapPaint);
                    Intent shortcutIntent = new Intent();
                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                    shortcutIntent.setData(content);
                    // Restricting the package makes the shortcut open content in this app only.
                    shortcutIntent.setPackage(app.getPackageName());
                    Intent addIntent = new Intent(SHORTCUT_ACTION);
                    // duplicate false asks the launcher not to add a second shortcut with the same
                    // name.
                    addIntent.putExtra("duplicate", false);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    app.sendBroadcast(addIntent);
                    Toast.makeText(app, res.getString(R.string.added_shortcut) +
                                    " \""+name+"\"", Toast.LENGTH_LONG
                    ).show();
                } catch (Throwable e) {
                    LogTv.e(e.toString());
                }
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        });
    }
}
