package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.mediacache.AudioCacheItem;
import com.cyrotro.picplaypost.mediacache.MediaCache;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class AudioTrimActivityTest {

    @Test
    public void pickedSongIsTrimmedImportedAndKeptWithItsRange() throws Exception {
        ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        File mp3 = new File(app.getCacheDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        SongInfo song = new SongInfo();
        song.setUri(Uri.fromFile(mp3));
        song.setTitle("Title");
        song.setDuration(180000);
        app.setCurrentSongInfo(song);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song.getUri()), new ShadowMediaPlayer.MediaInfo(180000, 0));

        AudioTrimActivity screen = Robolectric.buildActivity(AudioTrimActivity.class).setup().get();
        View bar = screen.findViewById(R.id.skSong);
        // The thumbs run from padding + thumb radius to width - padding - thumb radius.
        float left = bar.getPaddingLeft() + 12;
        float span = bar.getWidth() - bar.getPaddingRight() - 12 - left;
        drag(bar, left, left + span / 4);
        drag(bar, left + span, left + span * 3 / 4);
        assertEquals(45000, song.getTrimStart());
        assertEquals(135000, song.getTrimEnd());
        assertEquals("00:45", ((TextView) screen.findViewById(R.id.txStart)).getText().toString());
        assertEquals("02:15", ((TextView) screen.findViewById(R.id.txStop)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.action_use);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        String path = PicPlayPostModule.getInstance().createImportManager()
                .importAudio(app, song, PublishSubject.<Integer>create()).toBlocking().single();
        app.getMediaCache().setSong(app, song);

        MediaCache restarted = new MediaCache();
        restarted.loadFromPrefs(app);
        AudioCacheItem audio = restarted.getAudioItem();
        assertTrue(audio.hasAudio());
        assertEquals(path, audio.getAudioPath());
        assertEquals(5, new File(path).length());
        assertEquals(45000, audio.getTrimStart());
        assertEquals(135000, audio.getTrimEnd());
    }

    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
