/*
 * Callback that receives the renderer's cumulative progress, which reaches 100 at the end of
 * renderImage.
 */
package com.cyrotro.picplaypost.imagerender;

public interface ImageRendererListener {

	 void onProgressChanged(int progress);
       
}
