/*
 * Replacement for the AndroidAudioConverter library, which the registries here do not serve: it
 * converts by running the ffmpeg program of Debian's ffmpeg package.
 */
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

public class AndroidAudioConverter {

    private File file;
    private AudioFormat format;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    /**
     * The library loads its own bundled ffmpeg binary through the context; this one ignores the
     * context and only checks that an ffmpeg program runs and exits with 0.
     */
    public static void load(Context context, ILoadCallback callback) {
        try {
            run("ffmpeg", "-version");
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    /**
     * The context is ignored here, while the library keeps it to run its bundled ffmpeg.
     */
    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File file) {
        this.file = file;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Writes the file beside the input, with the format's name as its extension, on a background
     * thread, and reports on the main thread.
     */
    public void convert() {
        if (file == null || !file.isFile()) {
            callback.onFailure(new IOException("Input file not found: " + file));
            return;
        }
        if (format == null) {
            callback.onFailure(new IllegalArgumentException("No output format"));
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        final File output = new File(file.getParentFile(),
                (dot > 0 ? name.substring(0, dot) : name) + "." + format.name().toLowerCase());
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                try {
                    AndroidAudioConverter.run("ffmpeg", "-y", "-i", file.getPath(), output.getPath());
                    mainThread.post(new Runnable() {
                        public void run() {
                            callback.onSuccess(output);
                        }
                    });
                } catch (final Exception e) {
                    mainThread.post(new Runnable() {
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs a command, failing with the last line it printed when it does not exit with 0.
     */
    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line, lastLine = "";
        while ((line = reader.readLine()) != null) {
            lastLine = line;
        }
        if (process.waitFor() != 0) {
            throw new IOException(lastLine);
        }
    }
}
