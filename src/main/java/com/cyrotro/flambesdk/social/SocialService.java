package com.cyrotro.flambesdk.social;

/**
 * Lists the sharing and social destinations the SDK can name.
 */
public enum SocialService {

     EMAIL,
     INSTAGRAM,
     GALLERY,
     YOUTUBE,
     FACEBOOK,
     MMS,
     VINE,
     TUMBLR,
     OTHER,
     TWITTER,
     RENREN,
     SINA_WEIBO,
     QQ,
     WECHAT,
     PICKER

}
