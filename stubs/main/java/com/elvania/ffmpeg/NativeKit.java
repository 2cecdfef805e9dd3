// Stand-in for the native FFmpeg library behind NativeKit (not available here): it hands the same
// arguments to Debian's ffmpeg binary on the PATH and reports whether it exited with status 0.
package com.elvania.ffmpeg;

import java.io.File;
import java.io.IOException;

public class NativeKit {

    private static final NativeKit INSTANCE = new NativeKit();

    private NativeKit() {
    }

    public static NativeKit getInstance() {
        return INSTANCE;
    }

    /**
     * Runs "ffmpeg" with exactly these arguments, input from /dev/null and output discarded, and
     * waits for it. Returns true on exit status 0; false otherwise, or if it can't start or the
     * wait is interrupted.
     */
    public boolean process(String[] args) {
        String[] command = new String[args.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(args, 0, command, 1, args.length);
        File devNull = new File("/dev/null");
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(devNull)
                .redirectOutput(devNull)
                .redirectError(devNull);
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            return false;
        }
        try {
            return process.waitFor() == 0;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
