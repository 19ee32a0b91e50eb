/*
 * Builds the fixed list of share targets for one activity and forwards each activity lifecycle
 * callback to every target. getShare finds a target by SocialService ordinal, so an entry's
 * position in the list is what links it to its service. The "china" flavor list adds five more
 * entries after the ten that the other branch builds.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.flambesdk.util.FlambeHttpClient;

import java.util.Arrays;
import java.util.List;

public class ShareManager {

    /**
     * Comes from Arrays.asList, so its size is fixed: entries can be replaced but not added or
     * removed.
     */
    private List<Share> shares;


    public ShareManager(Activity activity, Bundle savedInstanceState, Playground playground, IntentSharingManager intentSharingManager, FlambeHttpClient flambeHttpClient) {
        final String flavor = "china";
        if (flavor != null && flavor.equals("china")) {
            // The order must match SocialService ordinals, with index i serving ordinal i; for
            // example RenRen sits at index 10, so getShare(SocialService.RENREN) returns it only
            // if that constant's ordinal is 10.
            shares = Arrays.asList(new Share[]{
                new Email(activity, intentSharingManager),
                new InstagramShare(activity, intentSharingManager, flambeHttpClient),
                new Gallery(activity),
                new YoutubeShare(activity, intentSharingManager),
                new FacebookShare(activity, savedInstanceState, playground),
                new SMSShare(activity, playground, intentSharingManager),
                new Vine(activity),
                ExternalIntentShare.Tumblr(activity, intentSharingManager),
                new Other(activity),
                new TwitterShare(activity, playground),
                new RenRen(activity, playground),
                new WeiboSina(activity),
                new QQShare(activity, intentSharingManager),
                new WeChatShare(activity, intentSharingManager),
                new PickerShare(activity, intentSharingManager)
            });

        }else{
            shares = Arrays.asList(new Share[]{
                   new Email(activity, intentSharingManager),
                   new InstagramShare(activity, intentSharingManager, flambeHttpClient),
                   new Gallery(activity),
                   new YoutubeShare(activity, intentSharingManager),
                   new FacebookShare(activity, savedInstanceState, playground),
                   new SMSShare(activity, playground, intentSharingManager),
                   new Vine(activity),
                   ExternalIntentShare.Tumblr(activity, intentSharingManager),
                   new Other(activity),
                   new TwitterShare(activity, playground)

            });
        }
    }


    public Share getShare(SocialService socialService) {
        // Plain index lookup: with fifteen entries, ordinals 0 to 14 resolve, and a larger one
        // throws IndexOutOfBoundsException.
        return shares.get(socialService.ordinal());
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every share receives every result whatever its requestCode; the base Share
        // implementation ignores it.
        for (Share share : shares) {
            share.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume() {
        for (Share share : shares) {
            share.onResume();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // All shares write into the same Bundle, so their keys share one namespace.
        for (Share share : shares) {
            share.onSaveInstanceState(outState);
        }

    }

    public void onPause() {
        for (Share share : shares) {
            share.onPause();
        }
    }

    public void onDestroy() {
        for (Share share : shares) {
            share.onDestroy();
        }
    }
}
