/*
 * Loads a bitmap from a file path or a drawable resource off the main thread, keeps it in a shared
 * size-limited cache, and sets it on an ImageView with an optional fade-out and fade-in. init must
 * run first: it creates the static cache sized from the app's memory class and registers memory
 * callbacks that shrink it. onPreExecute tags the view with the task and may start a fade-out,
 * doInBackground looks up or decodes the bitmap, and onPostExecute hands it over either at once or
 * to the end of the fade-out, only while the view still carries this task's tag. A missing file
 * cancels the task, and onCancelled then blanks the view.
 */
package com.welbedex.snappcorder.ui.asynctasks;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.welbedex.snappcorder.util.BitmapCache;
import com.welbedex.snappcorder.util.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapTask extends AsyncTask<Void, Void, Bitmap> {

    public static final        int        DEFAULT_ANIMATION_DURATION = 300;
    public static final        String     TAG = BitmapTask.class.getSimpleName();
    /**
     * Returns the context stored by the first init call, or null before it.
     */
    public static              Context    getContext() { return sContext; }

    private static Context                sContext;
    private static BitmapCache            sBitmapCache;
    private static ComponentCallbacks2 sComponentCallbacks;

    /**
     * Bitmap that arrived while the fade-out was still running; the fade-out's end sets it on the
     * view.
     */
    private Bitmap                     mBitmap;
    private boolean                    mCache;
    private boolean                    mFadeOut;
    private boolean                    mFadeIn;
    /**
     * True once the view can take the bitmap right away: no fade-out was started, or the fade-out
     * ended before the bitmap came.
     */
    private boolean                    mWaitingForBitmap;
    /**
     * 0 means no resource; a non-null path is used ahead of it.
     */
    private int                        mResId;
    private int                        mTargetWidth;
    private int                        mTargetHeight;

    private String                     mImagePath;

    /**
     * Held weakly so a pending task does not keep a discarded view alive; get() may return null.
     */
    private WeakReference<ImageView> mWeakRef;

    public BitmapTask(int resId, String imagePath, ImageView imageView, int targetWidth, int targetHeight, boolean cache, boolean fadeOut, boolean fadeIn) {
        mResId        = resId;
        mImagePath    = imagePath;
        mTargetWidth  = targetWidth;
        mTargetHeight = targetHeight;
        mCache        = cache;
        mWeakRef      = new WeakReference<ImageView>(imageView);
        mFadeOut      = fadeOut;
        mFadeIn       = fadeIn;
    }

    public BitmapTask(int resId, ImageView imageView, int targetWidth, int targetHeight, boolean cache) {
        // Resource loads never fade out and always fade in.
        this(resId, null, imageView, targetWidth, targetHeight, cache, false, true);
    }

    public BitmapTask(String imagePath, ImageView imageView, int targetWidth, int targetHeight, boolean cache, boolean fadeOut, boolean fadeIn) {
        this(0, imagePath, imageView, targetWidth, targetHeight, cache, fadeOut, fadeIn);
    }

    public BitmapTask(String imagePath, ImageView imageView, int targetWidth, int targetHeight, boolean cache) {
        // Defaults to no fade-out and a fade-in.
        this(0, imagePath, imageView, targetWidth, targetHeight, cache, false, true);
    }

    public static void init(Context context) {
        // Only the first call does anything; later calls keep the first context and cache.
        if (sBitmapCache == null) {
            Log.d(TAG, "Initializing BitmapTask");
            sContext = context;

            // Use 1/8th of available memory for this cache
            final int memClass = ((ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // Integer division: a memory class of 64 gives 8, so the cache is built with 8 * 1024
            // * 1024 = 8388608; a class below 8 gives 0.
            final int cacheSize = memClass / 8;

            sBitmapCache = new BitmapCache(cacheSize * 1024 * 1024);

            Log.d(TAG, "Memory class: " + memClass);
            Log.d(TAG, "Image cache size: " + cacheSize);

            sComponentCallbacks = new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    Log.d(TAG, "onTrimMemory(): " + level);

                    // Levels are tested from the most severe down, so each call applies only the
                    // strongest matching trim: empty the cache, keep half, or keep three quarters
                    // of its current size.
                    if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                        Log.v(TAG, "evicting entire bitmap cache");
                        sBitmapCache.evictAll();
                    } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                        Log.v(TAG, "evicting oldest half of bitmap cache");
                        sBitmapCache.trimToSize(sBitmapCache.size() / 2);
                    } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                        Log.v(TAG, "evicting oldest quarter of bitmap cache");
                        sBitmapCache.trimToSize(sBitmapCache.size() * 3 / 4);
                    }
                }

                @Override public void onConfigurationChanged(Configuration newConfig) {}
                // Treated as the most severe trim level, so it empties the cache.
                @Override public void onLowMemory() { onTrimMemory(TRIM_MEMORY_COMPLETE); }
            };

            context.registerComponentCallbacks(sComponentCallbacks);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Fails fast when init has not created the cache.
        if (sBitmapCache == null) {
            Log.e(TAG, "init() was not called.");
            throw new IllegalStateException("init() was not called.");
        }

        Bitmap bitmap;
        String key = null;

        if (mCache && (mImagePath != null || mResId != 0)) {
            // The key is the path, or "@" and the resource id, followed by the target width, so
            // "/a.jpg" and 270 give "/a.jpg270".
            key = (mImagePath != null ? mImagePath : "@" + mResId) + mTargetWidth;
            bitmap = sBitmapCache.get(key);
        } else {
            bitmap = null;
        }

        if (bitmap == null) {
            if (mImagePath != null) {
                Log.d(TAG, "Decoding bitmap: " + mImagePath);
                // The larger target picks the axis: a width of 270 with height 0 decodes by width,
                // and equal targets decode by height.
                if (mTargetWidth > mTargetHeight) {
                    bitmap = ImageUtils.decodeSampledWidthBitmapFromFile(mImagePath, mTargetWidth);
                } else {
                    bitmap = ImageUtils.decodeSampledHeightBitmapFromFile(mImagePath, mTargetHeight);
                }
            } else if (mResId != 0) {
                Log.d(TAG, "Loading resource...");
                // The resource must be a bitmap drawable for this cast to succeed.
                bitmap = ((BitmapDrawable)sContext.getResources().getDrawable(mResId)).getBitmap();
            } else {
                // With neither a path nor a resource there is nothing to load, and onPostExecute
                // ignores the null result.
                return null;
            }
        } else {
            Log.d(TAG, "Loaded from cache: " + mImagePath);
        }

        if (mCache && (mImagePath != null || mResId != 0)) {
            // Puts the bitmap back on a cache hit as well as after a decode.
            sBitmapCache.put(key, bitmap);
        }

        return bitmap;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        if (mImagePath != null) {
            // A missing file cancels the task here, so onCancelled runs in place of onPostExecute.
            if (!new File(mImagePath).exists()) {
                cancel(true);
                Log.d(TAG, "File does not exist");
            }
        }

        ImageView imageView = mWeakRef.get();
        if (imageView != null) {
            // Marks this as the view's current task, a cancelled one too. onPostExecute and
            // onCancelled leave the view alone once another task has replaced the tag.
            imageView.setTag(this);
        }
        if (imageView != null && !isCancelled()) {
            // A fade-out starts only when the view shows something to fade; otherwise the bitmap
            // is set as soon as it arrives.
            if (mFadeOut && imageView.getDrawable() != null) {
                fadeOut(imageView, DEFAULT_ANIMATION_DURATION);
            } else {
                mWaitingForBitmap = true;
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null || isCancelled())
            return;

        final ImageView imageView = mWeakRef.get();
        // Only the task that tagged the view last may set it; an older task for a recycled view
        // stops here.
        if (imageView != null && imageView.getTag() == this) {
            Log.d(TAG, String.format("Decoded size: %dx%d, %d KB", bitmap.getWidth(), bitmap.getHeight(), bitmap.getByteCount() / 1024));
            if (mWaitingForBitmap) {
                imageView.setImageBitmap(bitmap);
                // Shows the view again after a fade-out that hid it.
                imageView.clearAnimation();
                imageView.setAlpha(1f);
                if (mFadeIn) {
                    fadeIn(imageView, DEFAULT_ANIMATION_DURATION);
                }
            } else {
                // The fade-out is still running; its end will set this bitmap.
                mBitmap = bitmap;
            }

            // Clears the tag so the view no longer points at a finished task.
            imageView.setTag(null);
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        Log.d(TAG, "Task canceled");

        ImageView imageView = mWeakRef.get();
        // Blanks the view only if it still belongs to this task, stopping any fade and restoring
        // full opacity so the next image is visible.
        if (imageView != null && imageView.getTag() == this) {
            imageView.setTag(null);

            if (imageView.getAnimation() != null) {
                imageView.getAnimation().cancel();
                imageView.setAnimation(null);
            }

            imageView.setAlpha(1f);
            imageView.setImageDrawable(null);
        }
    }

    private void fadeIn(final ImageView target, int duration) {
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(duration);
        // Fill-after keeps the final alpha once the animation ends; the listener also sets the
        // view's own alpha to 1.
        anim.setFillAfter(true);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "Fade in started");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "Fade in ended");
                target.setAlpha(1f);
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });

        target.startAnimation(anim);
    }

    private void fadeOut(final ImageView target, int duration) {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(duration);
        anim.setFillAfter(true);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "Fade out started");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "Fade out ended");
                // Keeps the view hidden after the animation ends, until a bitmap is set.
                target.setAlpha(0f);
                // With no bitmap yet, onPostExecute sets it directly when it arrives; otherwise
                // the bitmap that came during the fade is shown now, with the animation cleared
                // and alpha restored before the optional fade-in.
                if (mBitmap == null) {
                    mWaitingForBitmap = true;
                } else {
                    target.setImageBitmap(mBitmap);
                    target.clearAnimation();
                    target.setAlpha(1f);
                    Log.d(TAG, "Bitmap set");

                    if (mFadeIn) {
                        fadeIn(target, DEFAULT_ANIMATION_DURATION);
                    }
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });

        target.startAnimation(anim);
    }

}
