// Stands for the phone's media parser (the stagefright extractors): Debian's ffprobe reads a real file.
package device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@code ffprobe} (on the PATH; Debian package ffmpeg) on a file and tells what a phone's
 * media parser would: its duration in ms, and whether it has an audio and a video stream.
 *
 * <p>A file counts as media only if ffprobe reads it and finds an audio stream or a real video
 * stream. Cover art in a music file (an "attached picture") and still-image or text formats that
 * ffprobe happens to read (jpeg, png, gif, ANSI text...) are no video, as on a phone.
 */
public final class Probe {

    /** What ffprobe found in a readable media file. */
    public static final class Info {
        /** Container duration in ms (truncated), 0 when ffprobe reports none. */
        public final long durationMs;
        public final boolean hasAudio;
        public final boolean hasVideo;
        /** Width of the first video stream, 0 without video. */
        public final int width;
        /** Tags "artist" and "album" of the container (lower-case keys), if it has them. */
        public final Map<String, String> tags;

        Info(long durationMs, boolean hasAudio, boolean hasVideo, int width, Map<String, String> tags) {
            this.durationMs = durationMs;
            this.hasAudio = hasAudio;
            this.hasVideo = hasVideo;
            this.width = width;
            this.tags = tags;
        }
    }

    private static final long TIMEOUT_SECONDS = 60;

    private Probe() {
    }

    /** Like {@link #probe(String)} but answers null where that throws. */
    public static Info tryProbe(String path) {
        try {
            return probe(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the file with ffprobe.
     *
     * @throws FileNotFoundException if there is no such (regular) file
     * @throws IOException if ffprobe can't read it as media or it has neither audio nor video;
     *     the message says which
     * @throws IllegalStateException if ffprobe itself can't be run
     */
    public static Info probe(String path) throws IOException {
        if (path == null) {
            throw new IOException("no path given");
        }
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path + " (no such file)");
        }
        ProcessBuilder builder = new ProcessBuilder("ffprobe", "-v", "error",
                "-show_entries", "format=format_name,duration:format_tags=artist,album"
                        + ":stream=codec_type,width:stream_disposition=attached_pic",
                "-of", "flat", file.getAbsolutePath());
        builder.redirectInput(new File("/dev/null"));
        File outFile = File.createTempFile("ffprobe", ".out");
        File errFile = File.createTempFile("ffprobe", ".err");
        builder.redirectOutput(outFile);
        builder.redirectError(errFile);
        Map<String, String> entries = new HashMap<>();
        try {
            Process process;
            try {
                process = builder.start();
            } catch (IOException e) {
                // Not a verdict on the file: the stand-in itself is broken, so say so loudly.
                throw new IllegalStateException("ffprobe can't be run (it comes with Debian's"
                        + " package ffmpeg): " + e.getMessage(), e);
            }
            try {
                if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IOException("ffprobe took over " + TIMEOUT_SECONDS + " s on " + path);
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while ffprobe read " + path);
            }
            if (process.exitValue() != 0) {
                String err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8).trim();
                throw new IOException("not media: ffprobe can't read " + path
                        + (err.isEmpty() ? " (exit " + process.exitValue() + ")" : ": " + err));
            }
            for (String line : Files.readAllLines(outFile.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    // flat output: key=value, strings in double quotes
                    entries.put(line.substring(0, eq), line.substring(eq + 1).replaceAll("^\"|\"$", ""));
                }
            }
        } finally {
            outFile.delete();
            errFile.delete();
        }
        String format = entries.get("format.format_name");
        if (format == null) {
            throw new IOException("not media: ffprobe found no container in " + path);
        }
        boolean hasAudio = false;
        boolean hasVideo = false;
        int width = 0;
        for (int i = 0; entries.containsKey("streams.stream." + i + ".codec_type"); i++) {
            String prefix = "streams.stream." + i + ".";
            String type = entries.get(prefix + "codec_type");
            if ("audio".equals(type)) {
                hasAudio = true;
            } else if ("video".equals(type) && !isImageOrTextFormat(format)
                    && !"1".equals(entries.get(prefix + "disposition.attached_pic")) && !hasVideo) {
                hasVideo = true;
                width = Integer.parseInt(entries.getOrDefault(prefix + "width", "0"));
            }
        }
        if (!hasAudio && !hasVideo) {
            throw new IOException("not media: " + path + " has no audio or video stream (format "
                    + format + ")");
        }
        Map<String, String> tags = new HashMap<>();
        for (Map.Entry<String, String> e : entries.entrySet()) {
            if (e.getKey().startsWith("format.tags.")) {
                tags.put(e.getKey().substring("format.tags.".length()).toLowerCase(Locale.ROOT), e.getValue());
            }
        }
        return new Info(millis(entries.get("format.duration")), hasAudio, hasVideo, width, tags);
    }

    private static boolean isImageOrTextFormat(String format) {
        return format.equals("tty") || format.startsWith("image2") || format.endsWith("_pipe")
                || format.equals("gif") || format.equals("apng") || format.equals("webp")
                || format.equals("concat") || format.equals("lavfi");
    }

    private static long millis(String seconds) {
        try {
            return new BigDecimal(seconds).movePointRight(3).setScale(0, RoundingMode.DOWN).longValue();
        } catch (NullPointerException | NumberFormatException e) {
            // none, or "N/A"
            return 0;
        }
    }
}
