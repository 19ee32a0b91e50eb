/*
 * Builds its screen in code: a question above an allow button and a refuse button. The token
 * request runs on an io thread with redirects turned off, so the redirect's own Location header
 * can be read. Its outcome comes back on the main thread, where the result is set and the activity
 * finishes.
 */
package com.cyrotro.instagramsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Stand-in for Instagram's sign-in page (a sign-in service is not rebuilt; see the README). It
 * asks to allow or refuse access. Allowing requests LOGIN_URL, the implicit OAuth authorize URL,
 * and takes the token from the fragment of the redirect it answers with; refusing, or going back,
 * answers "DIDNOTLOGIN". Both finish with RESULT_OK and the extra TOKEN; a failed request cancels.
 */
public class InstagramLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(this);
        question.setText("Instagram: allow access to your account?");
        Button allow = new Button(this);
        allow.setText(android.R.string.ok);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestToken(getIntent().getStringExtra("LOGIN_URL"));
            }
        });
        Button refuse = new Button(this);
        refuse.setText(android.R.string.cancel);
        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithToken("DIDNOTLOGIN");
            }
        });
        layout.addView(question);
        layout.addView(allow);
        layout.addView(refuse);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        finishWithToken("DIDNOTLOGIN");
    }

    private void requestToken(final String loginUrl) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    client.setFollowRedirects(false);
                    String location = client.newCall(new Request.Builder().url(loginUrl).build()).execute().header("Location");
                    String fragment = location == null ? null : Uri.parse(location).getFragment();
                    if (fragment == null || !fragment.startsWith("access_token=")) {
                        throw new IllegalStateException("No access token in " + location);
                    }
                    subscriber.onNext(fragment.substring("access_token=".length()));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String token) {
                finishWithToken(token);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void finishWithToken(String token) {
        setResult(RESULT_OK, new Intent().putExtra("TOKEN", token));
        finish();
    }
}
