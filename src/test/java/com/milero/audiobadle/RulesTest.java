/*
 * Robolectric checks of the rules the screens rest on. They cover time and progress text from
 * Utilities, the two video adapters and CutSongForPreview, including a locale with its own digits.
 * merge drives CutSongForPreview.mergeAudiofile, waits for its broadcast and checks that the list
 * file names the cut song as often as the video needs. A preview activity's reading of FFmpeg's
 * progress file is checked through reflected fields. The rest covers the SharedPreferences readers
 * in appCode and config, the toast for a null video and the asset font.
 */
package com.milero.audiobadle;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;

import com.elvania.ffmpeg.AddExternalAudio;
import com.elvania.ffmpeg.CutSongForPreview;
import com.milero.audiobadle.Activity.PreviewAddSelectedAudioActivity;
import com.milero.audiobadle.MyVideoInputGallery.ItemEntryNew;
import com.milero.audiobadle.MyVideoInputGallery.VideoAdapter;
import com.milero.audiobadle.MyVideoInputGallery.appCode;
import com.milero.audiobadle.MyVideoInputGallery.config;
import com.milero.audiobadle.Utils.AppNameFont;
import com.milero.audiobadle.Utils.Utilities;
import com.milero.audiobadle.outout.OutputVideoAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import device.Device;
import device.Probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 12 and the rules the jobs rest on: conversions, the song's repeat count, progress reading, settings readers, the font. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One application for all tests; merge registers its receiver on it and reads the services'
     * broadcasts through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void timeAndProgressConversions() {
        Utilities utilities = new Utilities();
        // 65000 ms is "1:05"; 3725000 ms is 1 h 2 min 5 s, written "1:2:05" with the minutes
        // unpadded.
        assertEquals("1:05", utilities.milliSecondsToTimer(65000));
        assertEquals("1:2:05", utilities.milliSecondsToTimer(3725000));
        // These numbers fit a count in whole seconds: 30500 of 61000 ms as 30 of 61 s is 49.18 %,
        // kept as 49, and 50 % of 61 s is 30.5 s, kept as 30000 ms.
        assertEquals(49, utilities.getProgressPercentage(30500, 61000));
        assertEquals(30000, utilities.progressToTimer(50, 61000));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoAdapter videos = new VideoAdapter(activity, new ArrayList<ItemEntryNew>());
        OutputVideoAdapter outputs = new OutputVideoAdapter(activity, new ArrayList<ItemEntryNew>());
        // Both adapters must give the same text: "0:45" under a minute, "02:05" with padded
        // minutes under an hour and "1:02:05" with hours.
        for (String[] c : new String[][]{{"45000", "0:45"}, {"125000", "02:05"}, {"3725000", "1:02:05"}}) {
            assertEquals(c[1], videos.getTime(Long.parseLong(c[0])));
            assertEquals(c[1], outputs.getTime(Long.parseLong(c[0])));
        }

        // Always HH:MM:SS with padding; 1500 ms gives "00:00:01", so the part under a second is
        // dropped.
        assertEquals("01:02:05", CutSongForPreview.getTimeForTrackFormat(3725000));
        assertEquals("00:00:01", CutSongForPreview.getTimeForTrackFormat(1500));
        // FFmpeg reads ASCII digits, also on a phone set to a language with digits of its own.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertEquals("01:02:05", CutSongForPreview.getTimeForTrackFormat(3725000));
        } finally {
            // Restored in finally, so a failed assertion cannot leave the Arabic locale set for
            // later tests.
            Locale.setDefault(locale);
        }
    }

    /** The cut song is listed as often as it takes to cover the video, then joined by FFmpeg. */
    @Test
    public void songIsRepeatedToCoverTheVideo() throws Exception {
        File temp = TestMedia.folder("MileRoBadle/.temp");
        // A 10 s cut song and two silent videos of 25 s and 5 s.
        File song = TestMedia.song(temp, "AdToV1.mp3", 10, 660);
        File longVideo = TestMedia.video(TestMedia.folder("DCIM"), "long.mp4", 25, false);
        File shortVideo = TestMedia.video(TestMedia.folder("DCIM"), "short.mp4", 5, false);

        // Ten-second copies must cover 25 s, so 3 entries making 30 s; for the 5 s video a single
        // entry covers it.
        assertEquals(3, merge(longVideo, song, new File(temp, "merged3.mp3")));
        assertEquals(1, merge(shortVideo, song, new File(temp, "merged1.mp3")));
    }

    /** Merges as the service does and returns the list file's entries; checks the joined song's length. */
    private int merge(File video, File song, File out) throws Exception {
        List<Intent> results = new ArrayList<>();
        // Collects every broadcast the service sends while the merge runs.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        };
        // The action string the FFmpeg services broadcast their status under.
        app.registerReceiver(receiver, new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast"));
        CutSongForPreview service = Robolectric.buildService(CutSongForPreview.class).create().get();
        // The output path is set on the service's field directly, as the service would have set it
        // before merging.
        service.outputpath = out.getPath();
        service.mergeAudiofile(video.getPath(), song.getPath(), service);
        // Read at once: the list is written before the merge thread starts and emptied after it succeeds.
        List<String> entries = Files.readAllLines(new File(CutSongForPreview.getAudioTextFilePath()).toPath());
        // Waits for the first broadcast; its status must be "success".
        TestMedia.waitFor(() -> !results.isEmpty());
        app.unregisterReceiver(receiver);
        assertEquals("success", results.get(0).getStringExtra("status"));
        long songMs = Probe.probe(song.getPath()).durationMs;
        // The joined file must last as long as its entries placed end to end, e.g. 3 × 10000 ms =
        // 30000 ms, within 300 ms.
        assertEquals(entries.size() * songMs, Probe.probe(out.getPath()).durationMs, 300);
        for (String entry : entries) {
            // Each line is in FFmpeg's concat list form naming the cut song's path.
            assertEquals("file '" + song.getPath() + "'", entry);
        }
        return entries.size();
    }

    /** FFmpeg's progress file: out_time_ms in µs against the video's length in ms; progress=end as the last line completes. */
    @Test
    public void progressIsReadFromFfmpegsProgressFile() throws Exception {
        File video = TestMedia.video(TestMedia.folder("DCIM"), "clip.mp4", 6, true);
        File song = TestMedia.song(TestMedia.folder("Music"), "song.mp3", 3, 660);
        PreviewAddSelectedAudioActivity preview = Robolectric.buildActivity(PreviewAddSelectedAudioActivity.class,
                new Intent(app, PreviewAddSelectedAudioActivity.class)
                        .putExtra("videoUri", video.getPath()).putExtra("audioUri", song.getPath())).setup().get();
        // totalTime is the 6000 ms the progress is measured against, set by reflection.
        ReflectionHelpers.setField(preview, "totalTime", 6000);
        File progress = new File(AddExternalAudio.getAudioProgressTextPath());
        // FFmpeg decodes the 3 s song to a null output and writes its progress lines to the file.
        TestMedia.ffmpeg("-progress", progress.getPath(), "-i", song.getPath(), "-f", "null", "-");
        String finished = new String(Files.readAllBytes(progress.toPath()), "UTF-8");
        // 3 s of song is 3000000 µs in out_time_ms, and the last line must be progress=end.
        assertTrue(finished.contains("out_time_ms=3000000\n") && finished.endsWith("progress=end\n"));

        // Mid-run: the same lines, but FFmpeg has not ended.
        Files.write(progress.toPath(), finished.replace("progress=end", "progress=continue").getBytes("UTF-8"));
        preview.readFile(progress.getPath());
        // 3000000 µs is 3000 ms, half of 6000 ms, so the progress is 50.0; the file is then
        // emptied.
        assertEquals(50.0, preview.progresscal(), 0.001);
        assertEquals(0, progress.length());
        assertFalse(ReflectionHelpers.<Boolean>getField(preview, "flag_complete"));

        // No out_time_ms line: nothing changes, not even on progress=end, and the file is closed.
        Files.write(progress.toPath(), "progress=end\n".getBytes("UTF-8"));
        preview.readFile(progress.getPath());
        // Counts descriptors still open on the file; zero shows the read closed it.
        assertEquals(0, opened(progress));
        assertEquals(50.0, preview.progresscal(), 0.001);
        // 13 bytes is "progress=end" plus its newline, left as it was because no out_time_ms line
        // was read.
        assertEquals(13, progress.length());
        assertFalse(ReflectionHelpers.<Boolean>getField(preview, "flag_complete"));

        Files.write(progress.toPath(), finished.getBytes("UTF-8"));
        preview.readFile(progress.getPath());
        // With out_time_ms present and progress=end last, the completion flag is set and the file
        // is emptied again.
        assertTrue(ReflectionHelpers.<Boolean>getField(preview, "flag_complete"));
        assertEquals(0, progress.length());
    }

    /** How many of this process's open files are this file. */
    private static int opened(File file) throws Exception {
        int n = 0;
        // Each entry in /proc/self/fd is a link to an open file, so this works only where Linux
        // procfs exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                n += Files.readSymbolicLink(fd.toPath()).equals(file.toPath()) ? 1 : 0;
            } catch (java.nio.file.NoSuchFileException gone) {
                // the listing's own descriptor, closed by now
            }
        }
        return n;
    }

    @Test
    public void settingsReadersAnswerFromMyGetterSetter() {
        // With nothing stored under my_getter_setter, every flag reads false and every count reads
        // 0.
        assertFalse(appCode.getmultflagforgallaryInside(app));
        assertFalse(appCode.getmultflagforgallaryOutside(app));
        assertFalse(config.getmultflagforOutputgallary(app));
        assertEquals(0, appCode.getmultflagCountforgallaryInside(app));
        assertEquals(0, appCode.getmultflagCountforgallaryOutside(app));
        assertEquals(0, config.getmultflagCountforOutputgallary(app));

        // commit writes at once, so the readers below see the new values.
        app.getSharedPreferences("my_getter_setter", Context.MODE_PRIVATE).edit()
                .putBoolean("Multy_ads_Inside", true).putInt("Multy_ads_counter_parse_Inside", 5)
                .putInt("Multy_ads_counter_parse", 3).commit();
        assertTrue(appCode.getmultflagforgallaryInside(app));
        assertFalse(appCode.getmultflagforgallaryOutside(app));
        // The output gallery's flag and count follow the Inside keys, reading true and 5 here,
        // while the outside count reads Multy_ads_counter_parse, giving 3.
        assertTrue(config.getmultflagforOutputgallary(app));
        assertEquals(5, appCode.getmultflagCountforgallaryInside(app));
        assertEquals(3, appCode.getmultflagCountforgallaryOutside(app));
        assertEquals(5, config.getmultflagCountforOutputgallary(app));

        app.getSharedPreferences("my_getter_setter", Context.MODE_PRIVATE).edit().putBoolean("Multy_ads", true).commit();
        // The outside flag turns true only once Multy_ads is stored.
        assertTrue(appCode.getmultflagforgallaryOutside(app));
    }

    @Test
    public void selectingANullVideoToastsAndOpensNothing() {
        // A null item must only give the toast, with no activity started.
        appCode.selectOnevideo(null, 0, app);
        assertEquals("Its seems problem occur with this video file,please select another video",
                ShadowToast.getTextOfLatestToast());
        assertNull(TestMedia.nextActivity());
    }

    @Test
    public void appNameFontUsesTheAppFont() {
        Typeface typeface = new AppNameFont(app).getTypeface();
        // The font must differ from a plain TextView's default and equal one made from
        // fonts/app.ttf in the assets.
        assertNotEquals(new android.widget.TextView(app).getTypeface(), typeface);
        assertEquals(Typeface.createFromAsset(app.getAssets(), "fonts/app.ttf"), typeface);
    }
}
