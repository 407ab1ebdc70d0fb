package com.alronix.android.talkingalarm;

import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import mediastore.MediaStoreStandIn;

/**
 * The phone's part that Robolectric lacks: a media store, and ringtones in it whose sound plays.
 */
final class TestDevice {

    static MediaStoreStandIn installMediaStore() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
    }

    static Uri addRingtone(MediaStoreStandIn mediaStore, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.TITLE_KEY, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        Uri uri = mediaStore.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        return uri;
    }

    // a media store holding one ringtone
    static Uri installRingtone() {
        return addRingtone(installMediaStore(), "Morning Bell");
    }
}
