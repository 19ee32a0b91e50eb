package com.cyrotro.flambesdk.util;

import com.cyrotro.flambesdk.playground.Event;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

/**
 * Plain HTTP calls as cold Observables: each subscription runs its call on the subscribing thread,
 * so callers choose the scheduler.
 */
public class FlambeHttpClient {

    private final OkHttpClient client;

    public FlambeHttpClient() {
        this(new OkHttpClient());
    }

    public FlambeHttpClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * GETs the url and emits the whole body; a status outside 2xx is an error.
     */
    public Observable<byte[]> download(final String url) {
        return execute(new Request.Builder().url(url).build(), Observable.<Event>never())
                .map(new Func1<Response, byte[]>() {
                    @Override
                    public byte[] call(Response response) {
                        try {
                            return response.body().bytes();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Runs the upload request and emits its successful response. A cancel event on control, or an
     * unsubscribe, cancels the call, which then ends in an error.
     */
    public Observable<Response> uploadFile(final Request request, final Observable<Event> control) {
        return execute(request, control);
    }

    private Observable<Response> execute(final Request request, final Observable<Event> control) {
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(Subscriber<? super Response> subscriber) {
                final Call call = client.newCall(request);
                Subscription cancel = control.subscribe(new Action1<Event>() {
                    @Override
                    public void call(Event event) {
                        if (event.isCancel()) {
                            call.cancel();
                        }
                    }
                });
                subscriber.add(cancel);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        call.cancel();
                    }
                }));
                try {
                    Response response = call.execute();
                    if (!response.isSuccessful()) {
                        subscriber.onError(new IOException("Unexpected code " + response.code()));
                    } else {
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    }
                } catch (IOException e) {
                    subscriber.onError(e);
                } finally {
                    cancel.unsubscribe();
                }
            }
        });
    }
}
