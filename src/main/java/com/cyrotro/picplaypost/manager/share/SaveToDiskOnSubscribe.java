package com.cyrotro.picplaypost.manager.share;

import java.io.File;
import java.io.FileOutputStream;

import rx.Observable;
import rx.Subscriber;

/**
 * Writes the downloaded bytes to one path and emits that path.
 */
class SaveToDiskOnSubscribe implements Observable.OnSubscribe<String> {

    final InstagramShare instagramShare;
    final String saveTo;
    final byte[] bytes;

    SaveToDiskOnSubscribe(InstagramShare instagramShare, String saveTo, byte[] bytes) {
        this.instagramShare = instagramShare;
        this.saveTo = saveTo;
        this.bytes = bytes;
    }

    @Override
    public void call(Subscriber<? super String> subscriber) {
        // Kept outside the try so the finally block can close it.
        FileOutputStream fos = null;
        boolean written = false;

        try {
            fos = new FileOutputStream(new File(saveTo));
            fos.write(bytes, 0, bytes.length);
            written = true;

        } catch (Exception e) {
            // The stream then ends with this error alone; the finally block only closes the file.
            subscriber.onError(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                // The path is emitted only when all the bytes were written.
                if (written) {
                    subscriber.onNext(saveTo);
                    subscriber.onCompleted();
                }
            } catch (Exception e) {
                subscriber.onError(e);
            }
        }

    }
}
