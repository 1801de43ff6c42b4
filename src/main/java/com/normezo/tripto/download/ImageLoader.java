/*
 * Loads images for ImageViews on a pool of five threads and keeps the results in a MemoryCache
 * keyed by URL. DisplayImage records the URL each view was last asked to show. It then either
 * shows a cached drawable at once, or shows the stub and progress bar and queues a PhotosLoader.
 * The loader fetches through ContentDownloader.cacheItem, caches the result, and posts a
 * DrawableDisplayer to the view's activity. The recorded URL is checked before fetching, after
 * fetching and on the UI thread, so a view rebound to another URL, such as a recycled list row,
 * skips the stale image.
 */
package com.normezo.tripto.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader { 

    ExecutorService executorService; 
    MemoryCache memoryCache=new MemoryCache();
    /**
     * Weak keys let views that are no longer referenced drop out; the synchronized wrapper is
     * needed because worker threads read it while the UI thread writes.
     */
    private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    public Context context;
    
    final int stub_id;
    
    public ImageLoader(Context context, int default_resource){
    	this.context=context;
    	stub_id=default_resource;
        // At most five loads run at once; further requests wait in the executor's queue.
        executorService=Executors.newFixedThreadPool(5);
    }
        
    public void DisplayImage(String url, String path,  ImageView imageView, ProgressBar progress)
    {
        // Recording the URL first makes any earlier pending load for this view obsolete.
        imageViews.put(imageView, url);
        Drawable drawable=memoryCache.get(url);
        if(drawable!=null){
        	progress.setVisibility(View.GONE);
        	imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(drawable);
            }
        else
        {
            queuePhoto(imageView,progress,url,path);
            progress.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setImageResource(stub_id);
        }
    }
        
    private void queuePhoto(ImageView imageView, ProgressBar progress, String url, String path)
    {
        PhotoToLoad p=new PhotoToLoad(imageView, progress, url, path);
        executorService.submit(new PhotosLoader(p));
    }
    
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public String path;
        public ProgressBar progress;
        
        public PhotoToLoad(ImageView i, ProgressBar progress, String u, String p){
            url=u;
            imageView=i;
            path=p;
            this.progress=progress;
        }
    }
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
            if(imageViewReused(photoToLoad))
                return;
                
            // The cast requires cacheItem to return a Drawable or null for this url and path.
            Drawable temp=(Drawable)ContentDownloader.cacheItem(context, photoToLoad.url, photoToLoad.path);
            memoryCache.put(photoToLoad.url, temp);
            if(imageViewReused(photoToLoad))
                return;
            DrawableDisplayer dd=new DrawableDisplayer(temp, photoToLoad);
            // The view's context must be an Activity, since only the UI thread may change the
            // views.
            Activity a=(Activity)photoToLoad.imageView.getContext();
            a.runOnUiThread(dd);
            
        }
    }
    
    /**
     * True when the view now maps to no URL or to a different one, e.g. a view asked for a.png and
     * then b.png returns true for the a.png load.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad){
        String tag=imageViews.get(photoToLoad.imageView);
        if(tag==null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }

    //Used to display drawable in the UI thread
    class DrawableDisplayer implements Runnable
    {
        Drawable drawable;
        PhotoToLoad photoToLoad;
        public DrawableDisplayer(Drawable d, PhotoToLoad p){drawable=d;photoToLoad=p;}
        public void run()
        {
            if(imageViewReused(photoToLoad)) return;
            photoToLoad.progress.setVisibility(View.GONE);
            // A failed load gives a null drawable, which falls back to the stub image; the
            // progress bar is hidden in both cases.
            if(drawable!=null){
            	
            	photoToLoad.imageView.setVisibility(View.VISIBLE);
                photoToLoad.imageView.setImageDrawable(drawable);
                }
            else
            {
                photoToLoad.imageView.setVisibility(View.VISIBLE);
                photoToLoad.imageView.setImageResource(stub_id);
            }
        }
    }

    

	/**
	 * Empties the memory cache only; views and queued loads are left untouched.
	 */
	public void clearCache() {
        memoryCache.clear();
    }
}
