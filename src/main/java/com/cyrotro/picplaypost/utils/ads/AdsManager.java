/*
 * Contract for showing and hiding ads chosen by an int.
 */
package com.cyrotro.picplaypost.utils.ads;

public interface AdsManager {

    public void showAd(int ad);
    public void hideAd(int ad);

}
