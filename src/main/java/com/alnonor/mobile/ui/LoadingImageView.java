/*
 * Shows one image inside a layout that also holds a centered spinner, and loads that image from a
 * local file, a photo id or a user id. Every load first looks in the shared BitmapCacheLru. On a
 * miss, file decodes run on a static thread pool shared by all instances, and the result is posted
 * back through the given Activity, while photos and avatars are fetched through NetworkManager.
 * The fields mFilePath, mPhotoId and mUserId hold the latest request of each kind, and callbacks
 * compare against them so that a result for an earlier request is not shown. The two loadPhoto
 * methods clear each other's field, so only the latest of them can still show its result.
 */
package com.alnonor.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.photo.ImageDecoder;
import com.alnonor.mobile.screens.dashboard.ProfileImageListener;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.webservices.BitmapCacheLru;
import com.alnonor.mobile.webservices.NetworkManager;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LoadingImageView extends RelativeLayout {

    /**
     * Core and maximum size are both the processor count, so the pool never grows past that many
     * threads. The keep-alive time therefore has no effect on the core threads.
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Static and unbounded, so it is shared by every instance and execute never rejects a task.
     * Extra decodes wait here in submission order.
     */
    private static final BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingDeque<Runnable>();
    private static final ThreadPoolExecutor mDecodeThreadPool = new ThreadPoolExecutor(
            // Initial pool size
            NUMBER_OF_CORES,
            // Max pool size
            NUMBER_OF_CORES,
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            mDecodeWorkQueue);

    private Context mContext;
    private ImageView mImage;
    private ProgressBar mSpinner;
    private long mPhotoId;
    private String mFilePath;
    private long mUserId;

    public LoadingImageView(Context context, AttributeSet attrSet){
        super(context, attrSet);
        instantiate(context);
    }

    public LoadingImageView(Context context){
        super(context);
        instantiate(context);
    }

    /**
     * Both children start GONE, so the view is blank until a load calls showSpinner or showImage.
     * The image is added after the spinner and so is drawn above it.
     */
    private void instantiate(Context context){
        mContext = context;
        mImage = new ImageView(mContext);
        mImage.setAdjustViewBounds(false);
        mImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mSpinner = new ProgressBar(mContext);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        mSpinner.setLayoutParams(p);
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(View.GONE);
        mImage.setVisibility(View.GONE);

        addView(mSpinner);
        addView(mImage);
    }



    public void setImageDrawable(Drawable drawable){
        mImage.setImageDrawable(drawable);
    }

    /**
     * The key is used as given. On a hit the image is shown and the spinner hidden, and on a miss
     * the view is left unchanged.
     */
    public boolean attemptLoadFromCache(String key){
        Bitmap img = BitmapCacheLru.getCachedBitmap(key);

        if(null != img ){
            Log.d("hitmiss", "hit: " + key);
            showImage(img);
            return true;
        }
        else{
            Log.d("hitmiss", "miss: " + key);
            return false;
        }
    }

    public void loadPhoto(final Activity activity, final String canonicalFilePath, final int reqWidth){
        // The cache key is the file name alone: both /a/x.jpg and /b/x.jpg give x.jpg, so paths
        // that differ only in directory map to one entry.
        final String key = new File(canonicalFilePath).getName();
        // Remembers the latest requested file, so a late decode of an earlier file, or a late
        // response for an earlier photo id, is dropped.
        mFilePath = canonicalFilePath;
        // Zeroing the photo id makes any pending network response from loadPhoto(long) fail its id
        // check.
        mPhotoId = 0;
        if(attemptLoadFromCache(key)){
            return;
        }
        showSpinner();
        // The Thread is never started itself; the pool runs its run() on one of the pool's
        // threads.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the decode returns null, nothing is cached and the spinner stays visible.
                final Bitmap img = ImageDecoder.ThumbnailFromFile(canonicalFilePath, reqWidth, 0);
                if(null != img){
                    // The bitmap is cached before the path check, so a decode that finishes after
                    // a newer request still fills the cache for later calls.
                    BitmapCacheLru.addBitmap(key, img);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the UI thread, where mFilePath is also written, so the
                            // comparison sees the latest request. A later loadPhoto(long) sets it
                            // to null, and the result is then dropped.
                            if(canonicalFilePath.equals(mFilePath)){
                                showImage(img);
                                mImage.invalidate();
                            }
                        }
                    });
                }
            }
        });
        mDecodeThreadPool.execute(thread);
    }

    /**
     * Loads a user's avatar image, falling back to the default avatar if loading fails.
     * @param user_id id of the user whose avatar is shown
     */
    public void loadUserAvatar(long user_id){
        // On failure the default avatar is cached under the user's key. Later calls then show it
        // from cache without asking the network again, until that entry leaves the cache. A late
        // response for a user this view no longer shows is cached but not shown.
        mUserId = user_id;
        // The key is the User type's name followed by the id, for example that name plus 42 for
        // user 42. No spinner is shown on this path, so the previous image stays until a response
        // arrives.
        Bitmap cached = retrieveCachedBitmap(SyncLogObjectType.User, user_id, false);

        if(null != cached){
            showImage(cached);
        }else{
            // The cast to int wraps ids above Integer.MAX_VALUE.
            NetworkManager.getInstance(mContext).profileThumbnailRequest("user_avatar", (int)user_id, new ProfileImageListener() {
                @Override
                public void profileImageSuccessfulyLoaded(int userID, Bitmap image) {
                    cacheBitmap(SyncLogObjectType.User, user_id, image, false);
                    if(mUserId == user_id)
                        LoadingImageView.this.showImage(image);
                }

                @Override
                public void profileImageLoadingFailed(int userId) {
                    Bitmap image = BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.ic_das_avatar);
                    cacheBitmap(SyncLogObjectType.User, user_id, image, false);
                    if(mUserId == user_id)
                        LoadingImageView.this.showImage(image);
                }
            });
        }
    }

    public void loadPhoto(long photo_id){
        // Remembers the latest requested id, so a late response for an earlier id is dropped,
        // also when this view now shows a cached photo or none.
        mPhotoId = photo_id;
        mFilePath = null;
        // Id 0 means no photo: a placeholder drawable is shown over a gray background and no
        // request is made.
        if(0 == photo_id){
            showImage(ContextCompat.getDrawable(mContext, R.drawable.ic_thumbnail_placeholder));
            mImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray));
            return;
        }else{
            // Resetting to transparent stops the gray left by an earlier placeholder from showing
            // behind a real photo.
            mImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        }

        Bitmap cached = retrieveCachedBitmap(SyncLogObjectType.Photo, photo_id, false);

        if(null != cached){
            showImage(cached);
        }
        else{
            showSpinner();

            // request a thumbnail sized to the photo cell width
            int requestedPx = (int)mContext.getResources().getDimension(R.dimen.photo_images_cell_image_width);
            // The network tag uses a photos_ prefix, which differs from the cache key built by
            // makeCacheKey. The size requested is the cell-width dimension converted to whole
            // pixels.
            NetworkManager.getInstance(VerifiedMobileApplication.getContext()).imageRequest("photos_" + photo_id, (int)photo_id, requestedPx, true, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // ignore responses for a photo this view no longer shows
                    if(mPhotoId == photo_id){
                        // Unlike the avatar path, a stale response is neither shown nor cached.
                        showImage(response);
                        cacheBitmap(SyncLogObjectType.Photo, photo_id, response, false);
                    }
                }

                @Override
                public void onResponseWithStatusCode(Bitmap response, int statusCode) {

                }
            });
        }
    }

    private void showSpinner(){
        mImage.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Goes through the public setImageBitmap, so a subclass override of it also applies to loaded
     * images.
     */
    private void showImage(Bitmap bitmap){
        setImageBitmap(bitmap);
        mImage.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mImage.setImageBitmap(bitmap);
    }

    private void showImage(Drawable drawable){
        mImage.setImageDrawable(drawable);
        mImage.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
    }


    /**
     * Writes to the same entries that retrieveCachedBitmap reads. Passing originalNonAnnotated
     * true selects a separate entry for the same id.
     */
    public void cacheBitmap(SyncLogObjectType type, long photo_id, Bitmap bitmap, boolean originalNonAnnotated){
        String key = makeCacheKey(type, photo_id, originalNonAnnotated);
        BitmapCacheLru.addBitmap(key, bitmap);
    }

    public void deleteBitmap(SyncLogObjectType type, long photo_id, boolean originalNonAnnotated){
        String key = makeCacheKey(type, photo_id, originalNonAnnotated);
        BitmapCacheLru.deleteBitmap(key);
    }

    /**
     * Static, so callers without a view instance can read the same entries.
     */
    public static Bitmap retrieveCachedBitmap(SyncLogObjectType type, long photo_id, boolean originalNonAnnotated){
        String key = makeCacheKey(type, photo_id, originalNonAnnotated);
        return BitmapCacheLru.getCachedBitmap(key);
    }

    /**
     * For a type whose name is Photo and id 7, this gives Photo7, or Photooriginal_7 when
     * originalNonAnnotated is true.
     */
    private static String makeCacheKey(SyncLogObjectType type, long photo_id, boolean originalNonAnnotated){
        if(originalNonAnnotated){
            return type.name() + "original_"  + photo_id;
        }
        else{
            return type.name() + photo_id;
        }
    }

    ///
    // imageview wrappers:
    //

    public void setScaleType(ImageView.ScaleType scaleType){
        // This class is a layout, not an ImageView, so these forwarding methods let callers use it
        // like one; each acts only on the inner image.
        mImage.setScaleType(scaleType);
    }

    public Drawable getDrawable(){
        return mImage.getDrawable();
    }
    public ImageView.ScaleType getScaleType(){
        return mImage.getScaleType();
    }
    public Matrix getImageMatrix(){
        return mImage.getImageMatrix();
    }
    public void setAdjustViewBounds(boolean bool){
        mImage.setAdjustViewBounds(bool);
    }

    public void setImageLevel(int level){
        mImage.setImageLevel(level);
    }
}
