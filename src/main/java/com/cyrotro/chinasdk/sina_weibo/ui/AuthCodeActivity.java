/*
 * Runs a Sina Weibo OAuth2 authorization-code sign-in inside a WebView and saves the resulting
 * token. onCreate loads the authorize page. The WebViewClient catches navigation to the redirect
 * address, takes the code from that URL and subscribes to requestAccessToken, which POSTs the code
 * to the access_token endpoint on an I/O thread. The JSON reply is parsed on the main thread and
 * written to the same preferences file and keys that SinaWeiboApi.isAccessTokenExpired reads. The
 * activity then finishes with RESULT_OK, or with RESULT_CANCELED on any failure or a back press.
 */
package com.cyrotro.chinasdk.sina_weibo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class AuthCodeActivity extends Activity {
	WebView webView;
	/**
	 * Both endpoints take their host from the picplaypost.weibo.url system property and fall back
	 * to the default Weibo API host. The redirect_uri here must match the prefix tested in
	 * shouldOverrideUrlLoading and the one sent with the token request.
	 */
	private String authorizeUrl = System.getProperty("picplaypost.weibo.url", "https://api.weibo.com") + "/oauth2/authorize?client_id=" + "YOUR_WEIBO_APP_KEY" + "&response_type=code&redirect_uri=" + "http://www.redirect.example";
    private final String logTag = AuthCodeActivity.class.getSimpleName();
    /**
     * Held so the anonymous callbacks below can set the result on this activity and finish it.
     */
    AuthCodeActivity self;

    /**
     * requestAccessToken appends the authorization code right after the trailing code=, so code=
     * must stay the last parameter of this string.
     */
    String accessTokenUrl = System.getProperty("picplaypost.weibo.url", "https://api.weibo.com") + "/oauth2/access_token?" +
            "client_id=" + "YOUR_WEIBO_APP_KEY" +
            "&client_secret=" + "YOUR_WEIBO_APP_SECRET" +
            "&grant_type=authorization_code" +
            "&redirect_uri=http://www.redirect.example" +
            "&code=";

    /**
     * The WebView gets its client before the authorize URL loads, so the redirect is caught on the
     * first navigation that reaches it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Timber.tag(logTag);

        self =this;
        webView = createWebView();
        webView.loadUrl(authorizeUrl);
        setContentView(webView);
	}

	/**
	 * Leaving the sign-in page with the back button reports RESULT_CANCELED with an empty Intent,
	 * the same result a failed exchange gives.
	 */
	@Override
    public void onBackPressed() {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    private WebView createWebView() {
        final WebView web = new WebView(this);
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation to the redirect address is never loaded, because the code is read
                // straight from the URL string.
                if (url.startsWith("http://www.redirect.example")) {
                    // A redirect ending in ?code=abc splits into a prefix ending in "code" and
                    // "abc". The piece holding "code" is skipped, so only "abc" is sent. Every
                    // piece without "code" starts its own token request.
                    String urls[] = url.split("=");
                    try {
                        for (String ur:urls) {
                            if (!ur.contains("code")) {
                                Observable<byte[]> authCallObservable = requestAccessToken(ur);
                                // The request only runs once subscribed. subscribeOn keeps the
                                // blocking HTTP call off the UI thread, and observeOn brings the
                                // reply back to the main thread, where preferences are written and
                                // finish() is called.
                                authCallObservable.subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                new Action1<byte[]>() {
                                                    @Override
                                                    public void call(byte[] jsonStr) {
                                                        Intent returnToActivityIntent = new Intent();
                                                        try {
                                                            String jsonStringResponse = new String(jsonStr, "UTF-8");
                                                            JSONObject jo = new JSONObject(jsonStringResponse);
                                                            String access_token = jo.getString("access_token");
                                                            String expires_in = jo.getString("expires_in");
                                                            String uid = jo.getString("uid");
                                                            // Uses the same file name and keys that SinaWeiboApi
                                                            // reads, so after this write isAccessTokenExpired
                                                            // returns false until the stored expiry passes.
                                                            SharedPreferences.Editor editor = self.getSharedPreferences("com_sina_weibo_sdk_android", 32768).edit();
                                                            editor.putString("sina_weiboaccess_token", URLDecoder.decode(access_token, "UTF-8"));
                                                            // Long.valueOf throws on a non-numeric value; the
                                                            // catch below then cancels the result, so the caller
                                                            // never sees RESULT_OK with partly parsed data. The
                                                            // lifetime in seconds is stored as the epoch millis
                                                            // at which the token expires.
                                                            editor.putLong("sina_weiboexpires_in", System.currentTimeMillis() + Long.valueOf(expires_in) * 1000);
                                                            // getString throws JSONException when a field is
                                                            // missing, and Long.valueOf throws on a non-numeric
                                                            // uid. Both end in the catch below with
                                                            // RESULT_CANCELED.
                                                            editor.putLong("sina_weibo_uid", Long.valueOf(uid));
                                                            // commit writes synchronously, so the values are on
                                                            // disk before the caller receives RESULT_OK.
                                                            editor.commit();
                                                            self.setResult(Activity.RESULT_OK, returnToActivityIntent);
                                                        } catch (Exception e) {
                                                            Timber.e(e, "");
                                                            self.setResult(Activity.RESULT_CANCELED, returnToActivityIntent);
                                                        } finally {
                                                            // finish runs whether or not parsing succeeded, so
                                                            // the activity closes after each reply.
                                                            self.finish();
                                                        }
                                                    }
                                                },
                                                new Action1<Throwable>() {
                                                    @Override
                                                    public void call(Throwable throwable) {
                                                        // Reached on a non-2xx status or a network failure
                                                        // in requestAccessToken, and the caller then sees
                                                        // RESULT_CANCELED.
                                                        Timber.e(throwable,"");
                                                    Intent returnToActivityIntent = new Intent();
                                                    self.setResult(Activity.RESULT_CANCELED, returnToActivityIntent);
                                                    self.finish();
                                                    }
                                                }
                                        );
                            }
                        }
                    } catch (Exception e) {
                        Timber.e(e,"");
                    }
                } else {
                    // Every other page is loaded into the same WebView instead of getting the
                    // default handling, which keeps the whole login inside this activity.
                    webView.loadUrl(url);
                }
                return true;
            }
        });

        return web;
    }

    /**
     * Builds a cold Observable: nothing is sent until it is subscribed. The HTTP call then runs
     * synchronously on the subscribing thread, emits the raw response body once and completes.
     */
    final Observable<byte[]> requestAccessToken(final String code) {
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {

                final MediaType MEDIA_TYPE_MARKDOWN
                        = MediaType.parse("text/x-markdown; charset=utf-8");
                // All parameters, including the client secret and the code, travel in the query
                // string; the POST body is empty.
                String url = accessTokenUrl + code;


                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(MEDIA_TYPE_MARKDOWN,""))
                        .build();
                Response response = null;
                try {
                    response = client.newCall(request).execute();
                    // Only the status code goes into the message; the request URL carries the client secret
                    if (!response.isSuccessful())
                        subscriber.onError(new IOException("Unexpected code " + response.code()));
                    else {
                        subscriber.onNext(response.body().bytes());
                        subscriber.onCompleted();
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown while reading the body, is reported as a
                    // generic IOException without the original cause.
                    subscriber.onError(new IOException("Unexpected "));
                }
            }
        });
    }

}
