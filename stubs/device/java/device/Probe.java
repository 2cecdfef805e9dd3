// Stands for the phone's media parser (the stagefright extractors): Debian's ffprobe reads a real file.
package device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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
        public final String path;
        /** Container duration in ms (truncated), 0 when ffprobe reports none. */
        public final long durationMs;
        public final boolean hasAudio;
        public final boolean hasVideo;
        /** Size of the first video stream, 0 without video. */
        public final int width;
        public final int height;
        /** ffprobe's format name, e.g. "mov,mp4,m4a,3gp,3g2,mj2" or "mp3". */
        public final String formatName;
        /** Tags of the container ("artist", "album", "title", lower-case keys), may be empty. */
        public final Map<String, String> tags;

        Info(String path, long durationMs, boolean hasAudio, boolean hasVideo, int width, int height,
                String formatName, Map<String, String> tags) {
            this.path = path;
            this.durationMs = durationMs;
            this.hasAudio = hasAudio;
            this.hasVideo = hasVideo;
            this.width = width;
            this.height = height;
            this.formatName = formatName;
            this.tags = tags;
        }

        @Override
        public String toString() {
            return path + " [" + formatName + ", " + durationMs + " ms, audio=" + hasAudio
                    + ", video=" + hasVideo + "]";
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
     * @throws java.io.FileNotFoundException if there is no such (regular) file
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
            throw new java.io.FileNotFoundException(path + " (no such file)");
        }
        ProcessBuilder builder = new ProcessBuilder("ffprobe", "-v", "error",
                "-show_entries",
                "format=format_name,duration:format_tags=artist,album,title"
                        + ":stream=codec_type,codec_name,width,height:stream_disposition=attached_pic",
                "-of", "flat", file.getAbsolutePath());
        builder.redirectInput(new File("/dev/null"));
        File outFile = File.createTempFile("ffprobe", ".out");
        File errFile = File.createTempFile("ffprobe", ".err");
        builder.redirectOutput(outFile);
        builder.redirectError(errFile);
        int rc;
        String out;
        String err;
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
            rc = process.exitValue();
            out = readFile(outFile);
            err = readFile(errFile).trim();
        } finally {
            outFile.delete();
            errFile.delete();
        }
        if (rc != 0) {
            throw new IOException("not media: ffprobe can't read " + path
                    + (err.isEmpty() ? " (exit " + rc + ")" : ": " + err));
        }
        return parse(path, out);
    }

    static Info parse(String path, String flat) throws IOException {
        Map<String, String> entries = new HashMap<>();
        for (String line : flat.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            entries.put(line.substring(0, eq).trim(), value);
        }
        String format = entries.get("format.format_name");
        if (format == null) {
            throw new IOException("not media: ffprobe found no container in " + path);
        }
        boolean imageOrText = isImageOrTextFormat(format);
        boolean hasAudio = false;
        boolean hasVideo = false;
        int width = 0;
        int height = 0;
        for (int i = 0; entries.containsKey("streams.stream." + i + ".codec_type"); i++) {
            String prefix = "streams.stream." + i + ".";
            String type = entries.get(prefix + "codec_type");
            if ("audio".equals(type)) {
                hasAudio = true;
            } else if ("video".equals(type) && !imageOrText
                    && !"1".equals(entries.get(prefix + "disposition.attached_pic"))) {
                if (!hasVideo) {
                    width = parseInt(entries.get(prefix + "width"));
                    height = parseInt(entries.get(prefix + "height"));
                }
                hasVideo = true;
            }
        }
        if (!hasAudio && !hasVideo) {
            throw new IOException("not media: " + path + " has no audio or video stream (format "
                    + format + ")");
        }
        Map<String, String> tags = new HashMap<>();
        for (Map.Entry<String, String> e : entries.entrySet()) {
            if (e.getKey().startsWith("format.tags.")) {
                tags.put(e.getKey().substring("format.tags.".length()).toLowerCase(), e.getValue());
            }
        }
        return new Info(path, millis(entries.get("format.duration")), hasAudio, hasVideo, width,
                height, format, tags);
    }

    private static boolean isImageOrTextFormat(String format) {
        return format.equals("tty") || format.startsWith("image2") || format.endsWith("_pipe")
                || format.equals("gif") || format.equals("apng") || format.equals("webp")
                || format.equals("concat") || format.equals("lavfi");
    }

    private static long millis(String seconds) {
        if (seconds == null || seconds.isEmpty() || seconds.equals("N/A")) {
            return 0;
        }
        try {
            return new BigDecimal(seconds).movePointRight(3).setScale(0, RoundingMode.DOWN).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        try {
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readFile(File file) {
        try {
            return readAll(new java.io.FileInputStream(file));
        } catch (IOException e) {
            return "";
        }
    }
}
