/*
 * Robolectric tests that drive MainActivity the way a user would: pick a file by answering the
 * picker intent, choose an output format, then press Start and the dialog's positive button.
 * Results are read back from views, toasts, dialogs and the saved instance state. After every
 * click or result the main looper is idled, so work posted to the main thread runs before the
 * assertions. Test audio is made and checked with the ffmpeg and ffprobe programs on the host. The
 * ad assertions expect an interstitial that becomes ready as soon as it is loaded.
 */
package com.garsato.fileaudioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Spinner positions as the tests read them: 2 is MP3, 5 is WAV, and 0 is the reset state with
     * no format chosen.
     */
    private static final int SPINNER_MP3 = 2;
    private static final int SPINNER_WAV = 5;

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an activity
     * that is freshly created, started and resumed.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Not final because the rotation test swaps in the recreated activity, and every helper reads
     * this field.
     */
    private MainActivity activity = controller.get();

    @Test
    public void startOpensTheScreenAndAsksForStorage() {
        // The permission request made at start carries code 1001 and two permissions, the same
        // pair the next test answers.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewProgress).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonStartConvert).isEnabled());
        assertFalse(activity.findViewById(R.id.spinnerOutputFormat).isEnabled());
    }

    @Test
    public void refusedStorageShowsADialogThatClosesTheApp() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        // With both permissions granted, no dialog appears.
        activity.onRequestPermissionsResult(1001, permissions, new int[]{granted, granted});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One denial out of two is enough to show the blocking dialog.
        activity.onRequestPermissionsResult(1001, permissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.need_authorisation), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // The dialog can be neither cancelled nor dismissed by touching outside it, so its
        // positive button is the only way out, and it finishes the activity.
        click(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingAFileDetectsItsFormat() {
        // The document id primary:Music/song.wav is URL-encoded here; the expected path is the one
        // ImageFilePath builds for this authority, the part after the colon placed under external
        // storage.
        Intent picker = pick(Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fsong.wav"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        // The chosen path is read from the state the activity saves, under the key
        // selectedFilePath.
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/song.wav", savedState().getString("selectedFilePath"));
        assertEquals(SPINNER_WAV, inputSpinner().getSelectedItemPosition());
        assertTrue(outputSpinner().isEnabled());
    }

    @Test
    public void eachPathResolverServesItsOwnUri() throws Exception {
        File source = new File(activity.getCacheDir(), "source");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        Provider.file = source;
        // Registers Provider under the authority test.audio, so content Uris with that authority
        // reach it and read the three-byte source file.
        Robolectric.setupContentProvider(Provider.class, "test.audio");

        // The /data/ Uri answers with a _data column, so the path resolves with no copy: the
        // source path plus .flac, a file that does not need to exist.
        pick(Uri.parse("content://test.audio/data/1"));
        assertEquals(source.getPath() + ".flac", savedState().getString("selectedFilePath"));

        // The /cloud/ Uri gives only a display name; the expected result matches RealPathUtil's
        // copy of the three bytes into copy.mp3 in the external files folder, and the length check
        // proves the copy was made.
        pick(Uri.parse("content://test.audio/cloud/1"));
        File copy = new File(activity.getExternalFilesDir(null), "copy.mp3");
        assertEquals(copy.getPath(), savedState().getString("selectedFilePath"));
        assertEquals(3, copy.length());

        // No provider serves this authority, so no path is found and the error toast is shown.
        pick(Uri.parse("content://nowhere/1"));
        assertEquals(activity.getString(R.string.error_selected_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extensionIsMatchedWithoutCaseOrSpacesAndUnsupportedOnesReset() {
        // SONG.MP3%20 decodes to a name ending in a space, yet still selects MP3, so matching
        // ignores case and trailing spaces.
        pick(Uri.parse("file:///sdcard/SONG.MP3%20"));
        assertEquals(SPINNER_MP3, inputSpinner().getSelectedItemPosition());
        chooseOutput(SPINNER_WAV);

        // An unsupported .ogg resets both spinners to 0 and disables the output spinner and Start,
        // even after an output had been chosen.
        pick(Uri.parse("file:///sdcard/song.ogg"));
        assertEquals(0, inputSpinner().getSelectedItemPosition());
        assertEquals(0, outputSpinner().getSelectedItemPosition());
        assertFalse(outputSpinner().isEnabled());
        assertFalse(activity.findViewById(R.id.buttonStartConvert).isEnabled());
    }

    @Test
    public void startIsEnabledOnlyForADifferentOutput() {
        pick(Uri.parse("file:///sdcard/song.wav"));
        // Start needs an output different from the input: WAV to MP3 enables it, while WAV to WAV
        // disables it and shows a toast.
        chooseOutput(SPINNER_MP3);
        assertTrue(activity.findViewById(R.id.buttonStartConvert).isEnabled());

        chooseOutput(SPINNER_WAV);
        assertFalse(activity.findViewById(R.id.buttonStartConvert).isEnabled());
        assertEquals(activity.getString(R.string.choose_different_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertWritesTheNewFileBesideTheInput() throws Exception {
        // A one-second sine WAV is generated at the very place the storage Uri below resolves to,
        // so the conversion gets real audio.
        File input = sine(new File(Environment.getExternalStorageDirectory(), "Music/song.wav"));
        pick(Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fsong.wav"));
        chooseOutput(SPINNER_MP3);
        convert();

        // The output goes beside the input, with the extension changed, so song.wav becomes
        // song.mp3; ffprobe then checks that the content really is MP3.
        File output = new File(input.getParentFile(), "song.mp3");
        assertEquals(output.getAbsolutePath(), text(R.id.textViewOutputConvertFiledFolderPath));
        assertEquals(activity.getString(R.string.find_file_toast) + " " + output.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals("mp3", probe(output));
        assertTrue(activity.findViewById(R.id.buttonStartConvert).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonChooseAudioFile).isEnabled());
    }

    @Test
    public void convertErrorsGiveTheControlsBack() throws Exception {
        File input = new File(activity.getCacheDir(), "text.wav");
        // A .wav file that holds plain text makes the conversion fail, which drives the error
        // path.
        new FileWriter(input).append("not audio").close();
        pick(Uri.fromFile(input));
        chooseOutput(SPINNER_MP3);
        convert();
        assertEquals(activity.getString(R.string.error_while_converting), ShadowToast.getTextOfLatestToast());
        // On failure no output path is shown, and the controls are enabled again.
        assertEquals("", text(R.id.textViewOutputConvertFiledFolderPath));
        assertTrue(activity.findViewById(R.id.buttonStartConvert).isEnabled());
        assertTrue(outputSpinner().isEnabled());

        // No ad ready: no conversion starts, a new ad is requested.
        InterstitialAd notLoaded = new InterstitialAd(activity);
        // An interstitial that was never loaded, with a listener that does nothing, is put into
        // the private field by reflection, so Start finds no ad ready.
        notLoaded.setAdListener(new AdListener() {
        });
        Field ad = MainActivity.class.getDeclaredField("mInterstitialAd");
        ad.setAccessible(true);
        ad.set(activity, notLoaded);
        activity.findViewById(R.id.buttonStartConvert).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog());
        // With no ad ready, confirming shows the ads error toast and starts no conversion, so the
        // progress bar stays hidden; a new ad is requested, and it reports ready right away.
        assertEquals(activity.getString(R.string.unknow_error_ads), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(notLoaded.isLoaded());
    }

    @Test
    public void rotationKeepsTheScreenReadyToConvert() throws Exception {
        File input = sine(new File(activity.getCacheDir(), "song.wav"));
        pick(Uri.fromFile(input));
        chooseOutput(SPINNER_MP3);

        // recreate() saves the state, then destroys and rebuilds the activity as on rotation; the
        // field must be reassigned because the helpers read it.
        activity = controller.recreate().get();
        // Idling runs the work posted during recreation before the spinners are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SPINNER_WAV, inputSpinner().getSelectedItemPosition());
        assertEquals(SPINNER_MP3, outputSpinner().getSelectedItemPosition());
        assertTrue(outputSpinner().isEnabled());
        assertTrue(activity.findViewById(R.id.buttonStartConvert).isEnabled());

        convert();
        // Converting after recreation proves the restored path is used: song.wav in the cache
        // gives song.mp3 beside it.
        assertEquals(new File(activity.getCacheDir(), "song.mp3").getAbsolutePath(), text(R.id.textViewOutputConvertFiledFolderPath));
    }

    @Test
    public void backSendsTheAppToTheBackground() {
        // Back is consumed and moves the task to the back, and the activity keeps running.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    /** Answers Choose with the picker's result and returns the picker's intent. */
    private Intent pick(Uri uri) {
        activity.findViewById(R.id.buttonChooseAudioFile).performClick();
        // Choose must have started an activity for a result; otherwise this returns null and
        // reading .intent throws.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with the Uri as data, as the system picker would, then lets the
        // posted UI updates run.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private void chooseOutput(int position) {
        outputSpinner().setSelection(position);
        // Lets any work that the selection posted to the main thread run before the test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks Start, then OK, which shows the ad, and waits for the conversion to end. */
    private void convert() throws InterruptedException {
        activity.findViewById(R.id.buttonStartConvert).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_info_start_convert), shadowOf(dialog).getMessage());
        click(dialog);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonStartConvert).isEnabled());
        // The conversion ends off the main thread and posts back, so this sleeps 50 ms and idles,
        // up to 600 rounds (about 30 seconds), until the progress bar is hidden; if time runs out
        // it just returns, and the caller's assertions see the unfinished state.
        for (int i = 0; i < 600 && activity.findViewById(R.id.progressBar).getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(AlertDialog dialog) {
        // Every dialog in these tests is answered with its positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bundle savedState() {
        Bundle state = new Bundle();
        // Calls onSaveInstanceState directly to see what the activity would keep across
        // recreation.
        activity.onSaveInstanceState(state);
        return state;
    }

    private Spinner inputSpinner() {
        return activity.findViewById(R.id.spinnerSelectFormat);
    }

    private Spinner outputSpinner() {
        return activity.findViewById(R.id.spinnerOutputFormat);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File sine(File file) throws Exception {
        // Creates missing parent folders such as Music, which ffmpeg would not create.
        file.getParentFile().mkdirs();
        // lavfi's sine source writes one second of tone, -y overwrites any old file, output is
        // discarded, and a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=duration=1", file.getPath())
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor());
        return file;
    }

    private static String probe(File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name",
                "-of", "csv=p=0", file.getPath()).start();
        // Prints only the container's format name, for example mp3; stdout is read to the end
        // before waitFor, so a full pipe cannot stall the process.
        String format = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return format;
    }

    /** A provider with a _data column under /data/ and only a display name under /cloud/. */
    public static class Provider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; set it before the first query,
         * or queries and openFile will throw.
         */
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The first path segment picks the answer: data gives a _data column, and anything
            // else gives only DISPLAY_NAME; the requested projection is ignored.
            boolean hasData = "data".equals(uri.getPathSegments().get(0));
            MatrixCursor cursor = new MatrixCursor(new String[]{hasData ? "_data" : OpenableColumns.DISPLAY_NAME});
            // Exactly one row, so moveToFirst succeeds for both readers.
            cursor.addRow(new Object[]{hasData ? file.getPath() + ".flac" : "copy.mp3"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every Uri opens the same file read-only; this is the stream that gets copied for
            // /cloud/ Uris.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
