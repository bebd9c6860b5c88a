package net.valrivio.sail.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads an image url into an ImageView, showing placeholder resources
 * while loading or when loading fails.
 */
public class ImageLoader implements ImageLoadingListener {

  /**
   * Last requested url; a repeat request for it returns early.
   */
  private String currentUrl;
  private ImageView imageView;
  
  private int emptyImageRes;
  private int loadingImageRes;
  private int failImageRes;
  
  public ImageLoader(ImageView imageView) {
    this.imageView = imageView;
  }
  
  /**
   * Method to set the fallback image, used when no loading or fail image is set.
   * 
   * @param emptyImageRes
   *            Empty image resource
   */
  public void setEmptyImageRes(int emptyImageRes) {
    this.emptyImageRes = emptyImageRes;
  }
  
  /**
   * Method to set loading image. Shown when loading starts.
   * 
   * @param loadingImageRes
   *            Loading image resource
   */
  public void setLoadingImageRes(int loadingImageRes) {
    this.loadingImageRes = loadingImageRes;
  }
  
  /**
   * Method to set fail loading image.
   * 
   * @param failImageRes
   *            Fail image resource
   */
  public void setFailImageRes(int failImageRes) {
    this.failImageRes = failImageRes;
  }
  
  /**
   * Load and display image asynchronously.
   * 
   * @param url
   *            image url
   */
  public void displayImage(String url) {
    // A null url never matches, so it always reaches the loader.
    if (url != null && url.equals(currentUrl)) {
      return;
    }
    
    currentUrl = url;

    com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    loader.cancelDisplayTask(imageView);
    loader.displayImage(url, imageView, this);
  }

  @Override public void onLoadingFailed(String url, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
    // Resource ids above 0 count as set. The fail image takes priority, then the empty image; if
    // neither is set, the view is left as is.
    if (failImageRes > 0) {
      imageView.setImageResource(failImageRes);
    } else if (emptyImageRes > 0) {
      imageView.setImageResource(emptyImageRes);
    }
  }
  
  @Override public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
  }

  @Override public void onLoadingStarted(String url, View view) {
    // The loading image takes priority, then the empty image; if neither is set, the view is left
    // as is.
    if (loadingImageRes > 0) {
      imageView.setImageResource(loadingImageRes);
    } else if (emptyImageRes > 0) {
      imageView.setImageResource(emptyImageRes);
    }
  }

  @Override public void onLoadingCancelled(String url, View view) {
  }
}
