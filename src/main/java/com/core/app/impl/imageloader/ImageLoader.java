/*
 * Loads application icons off the main thread and shows them in ImageViews, keeping loaded icons
 * in a memory LRU cache keyed by the MD5 hex of the source string. displayImage serves a cached
 * drawable at once. On a miss it joins an existing pending LoadTask for the same key, or creates
 * one, records it in pendingTasks and runs it on a five-thread pool. A task reads the source
 * either as an installed package name or, for source type 10, as a path to an APK archive, scales
 * the icon, caches it and posts itself to UiHandler on the main looper. The handler applies the
 * result to every view still held by the task, then drops the task from pendingTasks so the next
 * request for that source starts fresh.
 */
package com.core.app.impl.imageloader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final String TAG = "a";

    /**
     * Created eagerly when the class loads; the instance field initializers for handler and
     * pendingTasks run as part of this construction, so both exist before getInstance first
     * returns.
     */
    private static ImageLoader INSTANCE = new ImageLoader();

    private LruCache<String, Drawable> memCache;

    private ExecutorService executor;
    private final Object lock = new Object();
    private boolean enabled = true;

    private ImageLoader() {
        // LruCache counts each entry as one unit unless sizeOf is overridden, so the cap is ten
        // drawables whatever their bitmap size; the pool runs at most five loads at once and
        // queues the rest.
        memCache = new LruCache<>(10);
        executor = Executors.newFixedThreadPool(5);
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    private Drawable getCachedDrawable(String source){
        // Hashes the raw source here, while cacheDrawable takes a key that is already hashed, so
        // lookups and stores meet on the same MD5 key.
        return memCache!=null?memCache.get(LoaderUtils.md5(source)):null;
    }

    private void cacheDrawable(String imgKey, Drawable drawable){
        if (memCache != null) {
            // Only the first drawable stored under a key is kept; a later load for the same key
            // leaves the existing entry in place.
            if (memCache.get(imgKey) == null) {
                memCache.put(imgKey, drawable);
            }
        }
    }


    /**
     * Detaches the view from the first pending task that holds it, so that task's result or error
     * image is not applied to it; the task itself stays in pendingTasks and still runs and caches
     * its result.
     */
    public void cancelLoad(ImageView imageView) {
        if (pendingTasks == null || pendingTasks.size() <= 0) return;
        final Set<Map.Entry<String, LoadTask>> entries = pendingTasks.entrySet();
        if (entries.size() < 1) return;
        synchronized (pendingTasks) {
            for (final Map.Entry<String, LoadTask> entry : entries) {
                if (entry.getValue().containsView(imageView)) {
                    entry.getValue().removeView(imageView);
                    // Stops at the first match, so a view added to several tasks by repeated
                    // displayImage calls is removed from only one of them.
                    break;
                }
            }
        }
    }

    public void displayImage(ImageView imageView, String source, int sourceType, int errorResId){
        displayImage(imageView, source,sourceType, errorResId, 0);
    }
    /**
     * Writes to the view directly, so it must be called on the main thread. A null view returns at
     * once; a null or empty source shows errorResId, or clears the image when that id is 0. A
     * cache hit is shown immediately and never fades in; only a result delivered by the handler
     * uses fadeIn.
     */
    public void displayImage(ImageView imageView, String source, int sourceType, int errorResId, int fadeIn) {
        if(imageView == null) {
            return;
        }

        if(TextUtils.isEmpty(source)) {
            LoaderUtils.log("source is in valid");
            if(errorResId==0) {
                imageView.setImageBitmap(null);
            } else {
                imageView.setImageResource(errorResId);
            }
        } else {
            Drawable cachedDrawable = getCachedDrawable(source);
            if(cachedDrawable!=null) {
                LoaderUtils.log("startLoadingImage: found img first time. use mem lru cache");
                imageView.setImageDrawable(cachedDrawable);
            } else {
                String imgKey = LoaderUtils.md5(source);
                // Requests for the same source while a load is in flight share one task: two views
                // asking for the same package name both join the first task and are filled by a
                // single load.
                LoadTask loadTask = pendingTasks.get(imgKey);

                if (loadTask != null) {
                    loadTask.addView(imageView);
                } else {

                    // The new task keeps only the first caller's errorResId and fadeIn; views that
                    // join it later get those same settings when the result arrives.
                    loadTask = new LoadTask(imageView, source, sourceType);
                    loadTask.setErrorResource(errorResId);
                    loadTask.fadeIn = fadeIn;
                    // Registered before execute so a request arriving while the task runs finds it
                    // and joins instead of starting a second load.
                    pendingTasks.put(imgKey, loadTask);
                    executor.execute(loadTask);
                }
            }
        }

    }

    /**
     * One load per distinct source key, shared by every view that asked for it; views are held as
     * weak references keyed by their hashCode, so a view collected before completion is skipped
     * and adding the same view twice keeps one entry.
     */
    class LoadTask implements Runnable {
        private String source;
        private Drawable drawable;
        private int sourceType;
        private SparseArray<WeakReference<ImageView>> views;
        private int errorResId = 0;
        private int fadeIn;

        public LoadTask(ImageView imgView, String imgSrc,int sourceType) {
            views = new SparseArray<WeakReference<ImageView>>();
            if(imgView!=null) {
                views.put(imgView.hashCode(), new WeakReference<ImageView>(imgView));
            }
            this.source = imgSrc;
            this.sourceType=sourceType;
        }

        private Drawable loadDrawable(){
            if(views==null) {
                return null;
            }
            WeakReference<ImageView> weakReference;
            // addView and removeView change views on the main thread while this runs on a worker.
            synchronized (views) {
                if(views.size() < 1) {
                    return null;
                }
                // Only the first remaining view is used, and only to obtain a Context for the
                // PackageManager; if every view was removed or collected, no load happens and the
                // result is null.
                weakReference = views.get(views.keyAt(0));
            }
            if(weakReference==null) {
                return null;
            }
            ImageView imgView = weakReference.get();
            if(imgView==null) {
                return null;
            }

            Context context = imgView.getContext();
            if(context==null) {
                return null;
            }
            // Source type 10 treats source as a file path to an APK archive; any other value
            // treats it as the package name of an installed application.
            if(sourceType==10) {
                return loadApkArchiveIcon(context);
            } else {
                return loadAppIcon(context);
            }
        }

        private Drawable loadAppIcon(Context context){
            if(context==null) {
                return null;
            }
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai=null;
            try {
                // An unknown package name throws NameNotFoundException, which is printed and
                // leaves ai null, so the method returns null.
                ai = pm.getApplicationInfo(source, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if(ai!=null) {
                try {
                    Drawable icon = pm.getApplicationIcon(ai);
                    return scaleIcon(context, icon);
                } catch (Throwable t) {
                    return null;
                }
            }
            return null;
        }

        private Drawable scaleIcon(Context context, Drawable drawable){
            if(drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                // Shrinks bitmap icons to three quarters in each dimension, truncating: 96 by 96
                // becomes 72 by 72, while 1 by 1 gives 0 and is returned unscaled. Drawables that
                // are not BitmapDrawable pass through unchanged.
                int newHeight = (int)(bitmap.getHeight() * 0.75);
                int newWidth = (int)(bitmap.getWidth() * 0.75);
                if(newWidth>0 && newHeight>0) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    return new BitmapDrawable(context.getResources(), scaledBitmap);
                }
            }
            return drawable;
        }

        private void cacheResult(Drawable drawable) {
            if (drawable == null) return;
            final String imgKey = LoaderUtils.md5(this.source);
            // md5 returns an empty string for a null or empty source or when MD5 is unavailable,
            // and caching under that key is skipped.
            if ("".equals(imgKey)) {
                LoaderUtils.log("cacheImage failed. imgKey is invalid");
                return;
            }
            cacheDrawable(imgKey, drawable);
        }


        private Drawable loadApkArchiveIcon(Context context){
            if(context==null) {
                return null;
            }
            if(TextUtils.isEmpty(source)) {
                return null;
            }
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(source, 0);

            if(packageInfo!=null) {
                // Pointing both source paths at the archive file lets loadIcon read the icon from
                // the uninstalled archive's own resources.
                packageInfo.applicationInfo.sourceDir = source;
                packageInfo.applicationInfo.publicSourceDir = source;
                try {
                    Drawable icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                    return scaleIcon(context, icon);
                } catch (Throwable t) {
                    return null;
                }
            }
            return null;
        }

        public void setErrorResource(int resource) {
            this.errorResId = resource;
        }

        public void addView(ImageView imgView) {
            if (imgView != null) {
                synchronized (views) {
                    views.put(imgView.hashCode(), new WeakReference<ImageView>(imgView));
                }
            }
        }

        public void removeView(ImageView imgView) {
            if (imgView != null) {
                synchronized (views) {
                    views.remove(imgView.hashCode());
                }
            }
        }

        public boolean containsView(ImageView imgView) {
            return imgView != null && views.get(imgView.hashCode()) != null;
        }

        @Override
        public void run() {
            drawable = null;

            final String imgKey = LoaderUtils.md5(this.source);

            // A hit here skips the load, and the result is still delivered through the handler
            // like a fresh one.
            if(memCache!=null) {
                drawable = memCache.get(imgKey);
            }
            if(drawable == null) {
                drawable = loadDrawable();
                if(drawable!=null){
                    cacheResult(drawable);
                } else {
                    // A failed load leaves drawable null; the handler then shows errorResId on
                    // each view when it is non-zero and otherwise leaves the view's current image.
                    LoaderUtils.log(source+" Failed to download");
                }
            } else {
                LoaderUtils.log("Use from mem cache");
            }


            // Posted whether or not a drawable was found, so the handler can always drop the task
            // from pendingTasks; the message carries the task itself as obj.
            handler.obtainMessage(ImageLoader.UiHandler.MSG_DONE, this).sendToTarget();
        }

    }

    /**
     * Bound to the main looper, so handleMessage touches views on the UI thread; being static, it
     * reaches the loader through getInstance.
     */
    private static class UiHandler extends Handler {

        public static final int MSG_DONE = 1;

        UiHandler(final Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            final LoadTask task = (LoadTask) msg.obj;
            if(task!=null){
                final SparseArray<WeakReference<ImageView>> views = task.views;
                if (views != null) {
                    for (int i = 0; i < views.size(); i++) {
                        final WeakReference<ImageView> weakReference = views.get(views.keyAt(i));
                        if (weakReference != null) {
                            final ImageView imgView = weakReference.get();
                            if (imgView != null) {
                                if(task.drawable!=null) {
                                    // Clears any color filter already on the view before showing
                                    // the loaded icon; the error-image path leaves the filter as
                                    // it was.
                                    imgView.setColorFilter(null);
                                    imgView.setImageDrawable(task.drawable);
                                } else {
                                    if(task.errorResId != 0){
                                        imgView.setImageResource(task.errorResId);
                                    }
                                }
                                // The fade plays whenever fadeIn is 1, including for error images
                                // and for failed loads that leave the view unchanged.
                                if(task.fadeIn == 1){
                                    Animation fadeInAnim = AnimationUtils.loadAnimation(imgView.getContext(), android.R.anim.fade_in);

                                    imgView.startAnimation(fadeInAnim);
                                }
                            } else {
                                LoaderUtils.log("Imageview null...");
                            }
                        }
                    }


                }
                // Removing the finished task means a later request that misses the cache, because
                // the load failed or the entry was evicted, starts a new load instead of joining a
                // spent task.
                ImageLoader.getInstance().cancelTask(task.source);
                LoaderUtils.log("TASK SIZE: "+ getInstance().getTaskCount());
            }
        }

    }

    private UiHandler handler = new UiHandler(Looper.getMainLooper());
    /**
     * Locked on its own monitor in cancelLoad and cancelTask; keys are the MD5 hex of each source.
     */
    private final HashMap<String, LoadTask> pendingTasks = new HashMap<String, LoadTask>();

    public void cancelTask(String imgSrc) {
        synchronized (pendingTasks) {
            final String hashKey = LoaderUtils.md5(imgSrc);
            pendingTasks.remove(hashKey);
        }
    }

    public int getTaskCount() {
        return (pendingTasks == null) ? 0 : pendingTasks.size();
    }

}
