package com.milero.audiobadle.Activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.milero.audiobadle.R;

/**
 * Mixes the chosen song with the video's own sound. It is the replace preview with a balance bar:
 * the song plays at v and the video at 1 - v, and Done asks AddExternalAudio for "multiple" with v.
 */
public class PreviewOriginalPlusSelectedAudioActivity extends PreviewAddSelectedAudioActivity {

    private static final int AudioSelected = 627;
    private SeekBar volumeSeekbar;
    private MediaPlayer videoPlayer;
    // The song's share of the mix, in tenths from 0 to 1.
    private float songVolume = 0.5f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.linear_volume).setVisibility(View.VISIBLE);
        volumeSeekbar = (SeekBar) findViewById(R.id.volume_seekbar);
        volumeSeekbar.setMax(10);
        volumeSeekbar.setProgress((int) (songVolume * 10));
        volumeSeekbar.setOnSeekBarChangeListener(new VolumeChangeListener());
        // Unlike the replace preview, the video keeps its own sound, at 1 - v.
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoPlayer = mp;
                duration = mp.getDuration();
                maxpos.setText("" + utils.milliSecondsToTimer(duration));
                setVolumes();
            }
        });
        setVolumes();
    }

    private void setVolumes() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(songVolume, songVolume);
        }
        if (videoPlayer != null) {
            videoPlayer.setVolume(1 - songVolume, 1 - songVolume);
        }
    }

    @Override
    protected void putOperation(Intent start_service) {
        start_service.putExtra("openActivityFlag", "multiAudio");
        start_service.putExtra("flag", "multiple");
        // A decimal string such as "0.7", the song's volume; the video gets the rest.
        start_service.putExtra("value", "" + songVolume);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // "single" goes to the replace preview; "multiple" reopens this screen with the new song
        // and "segment" opens the segment screen, as the replace preview does.
        if (requestCode == AudioSelected && resultCode == RESULT_OK
                && data.getStringExtra("operation").equalsIgnoreCase("single")) {
            Intent intent = new Intent(this, PreviewAddSelectedAudioActivity.class);
            intent.putExtra("videoUri", data.getStringExtra("videoUri"));
            intent.putExtra("audioUri", data.getStringExtra("audioUri"));
            startActivity(intent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            songVolume = progress / 10f;
            setVolumes();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
