/*
 * Runs one screen where the user picks an audio file, chooses an output format and converts it
 * with AndroidAudioConverter, with each run passing through a confirmation dialog and an AdMob
 * interstitial first. A picked document's URI is turned into a file path, and its extension is
 * matched against the supported_format array to set the input format. The output spinner sets both
 * a format string used for comparison and the AudioFormat passed to the converter.
 * checkForActivateButtonStart enables the start button only when a path and two different formats
 * are known. Library loading and conversion report failure through the same onFailure method, so
 * hasStartConvert tells the two cases apart.
 */
package com.garsato.fileaudioconverter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

/**
 * Acts as its own listener for clicks, spinner selection, converter loading and conversion, so the
 * overloaded callbacks below share this instance's fields as their only state.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, ILoadCallback,
        IConvertCallback {

    /**
     * Objects XML
     */
    private Spinner spinnerOutputFormat = null;
    /**
     * Its selection is only ever set in code, from the matched extension or a restored position,
     * and no listener is attached to it.
     */
    private Spinner spinnerSelectFileFormat = null;

    /**
     * Request code matched in onRequestPermissionsResult; any other code there is ignored.
     */
    private final int PERMISSIONS_CODE = 1001;
    /**
     * Request code matched in onActivityResult, so results from other activities are skipped.
     */
    private final int CHOOSE_FILE = 254;

    /**
     * Permet de vérifier si la bibliotèque a été chargée correctement
     */
    private boolean AndroidAudioConverterIsLoaded = false;
    /**
     * Permet de vérifier si l'utilisateur a déjà lancé le traitement de conversion
     */
    private boolean hasStartConvert = false;

    /**
     * AudioFormat = format de sortie
     */
    private AudioFormat selectedAudioFormat = null;
    /**
     * Shows the absolute path of the last converted file; it is cleared when a new supported file
     * is picked.
     */
    private TextView textViewOutputConvertFiledFolderPath = null;
    private TextView textViewProgress = null;
    private TextView textViewLabelFileFormat = null;
    private TextView textViewLabelOutputFormat = null;
    private TextView textViewOuputLabel = null;

    private Button buttonStartConvert = null;
    private Button btnSelectAudioFile = null;
    /**
     * Holds the output spinner's item text, compared with selectedFileFormat by exact string
     * equality, so the spinner texts must match the supported_format entries for the duplicate
     * check to work.
     */
    private String selectedOutputFormat = null;
    private String selectedFileFormat = null;
    private String selectedFilePath = null;

    private ProgressBar progressBar = null;

    private InterstitialAd mInterstitialAd;
    /**
     * Si l'utilisateur n'a pas encore cliqué sur le bouton pour afficher les ads, il a ce statut à false.
     *Cela évite qu'il ne clique plusieurs fois sur ce bouton et que cela lance plusieur conversion
     */
    private boolean isAlreadyClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Spinners start disabled and are only enabled once a supported file has been picked.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Monetise une application avec les services d'ads de admob
        MobileAds.initialize(this, getString(R.string.mob_app_id));

        //initialisé le convertisseur et vérifie si tout fonctionne bien
        AndroidAudioConverter.load(this, this);

        Typeface myfont = Typeface.createFromAsset(getAssets(), getString(R.string.font));

        btnSelectAudioFile = findViewById(R.id.buttonChooseAudioFile);
        buttonStartConvert = findViewById(R.id.buttonStartConvert);

        spinnerOutputFormat = findViewById(R.id.spinnerOutputFormat);
        spinnerSelectFileFormat = findViewById(R.id.spinnerSelectFormat);

        textViewOutputConvertFiledFolderPath = findViewById(R.id.textViewOutputConvertFiledFolderPath);
        textViewProgress = findViewById(R.id.textViewProgress);
        textViewLabelFileFormat = findViewById(R.id.textViewLabelFileFormat);
        textViewLabelOutputFormat = findViewById(R.id.textViewLabelOutputFormat);
        textViewOuputLabel = findViewById(R.id.textViewOuputLabel);

        progressBar = findViewById(R.id.progressBar);

        spinnerSelectFileFormat.setEnabled(false);
        spinnerOutputFormat.setEnabled(false);
        btnSelectAudioFile.setOnClickListener(this);
        buttonStartConvert.setOnClickListener(this);
        spinnerOutputFormat.setOnItemSelectedListener(this);

        // Runtime permission requests exist only from API 23; below that the check is skipped.
        // Both permissions are requested together if either one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //vérification autorisation ecriture
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSIONS_CODE);
            }
        }
        setTypeface(myfont);
        // A non-null bundle means the activity is being recreated, so the views are brought back
        // to their saved state before any new input arrives.
        if (savedInstanceState != null) {
            restaureState(savedInstanceState);
        }

        // The interstitial is loaded once here and reloaded after each close or failed show, so a
        // loaded ad is usually ready when the user confirms.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                try {
                    // Conversion starts here, when the ad hands control to another app, and only
                    // if the converter library reported a successful load. isAlreadyClicked limits
                    // this to one start per confirmation. Because the flag is set after the call,
                    // an exception from startConvert leaves it false, and a later leave event can
                    // try again.
                    if (AndroidAudioConverterIsLoaded & !isAlreadyClicked) {
                        startConvert();
                        isAlreadyClicked = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onAdClosed() {
                // Reloads right after closing, because a shown interstitial cannot be shown a
                // second time.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        //charger une nouvelle interstitielle
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Permet de restaurer l'état de la page
     */
    private void restaureState(Bundle savedInstanceState) {
        // The keys read here must match those written in onSaveInstanceState; a missing key
        // returns 0, false or null.
        if (spinnerSelectFileFormat != null) {
            spinnerSelectFileFormat.setSelection(savedInstanceState.getInt("spinnerSelectFormat"));
        }
        if (spinnerOutputFormat != null) {
            spinnerOutputFormat.setSelection(savedInstanceState.getInt("spinnerOutputFormat"));
            spinnerOutputFormat.setEnabled(savedInstanceState.getBoolean("spinnerOutputFormat-enabled"));
        }
        if (textViewOutputConvertFiledFolderPath != null) {
            textViewOutputConvertFiledFolderPath.setText(savedInstanceState.getString("textViewOutputConvertFiledFolderPath"));
        }
        if (buttonStartConvert != null) {
            buttonStartConvert.setEnabled(savedInstanceState.getBoolean("buttonStartConvert"));
        }

        // The three selection strings are restored after the widgets, so the check below sees the
        // restored values and not the initial nulls.
        selectedFilePath = savedInstanceState.getString("selectedFilePath");
        selectedFileFormat = savedInstanceState.getString("selectedFileFormat");
        selectedOutputFormat = savedInstanceState.getString("selectedOutputFormat");
        // Runs after the saved button state is applied, so it can disable the button again; the
        // saved formats let it give the same state back.
        checkForActivateButtonStart();
    }

    /**
     * Apparait une boite de dialogue pour demander une confirmation de lanement de la conversion
     */
    private void showAdsDialog() {
        // Each opening of this dialog resets isAlreadyClicked, which lets the next ad callback
        // start one conversion. The dialog cannot be cancelled, so the only way out is the OK
        // button.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        isAlreadyClicked = false;
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // If no ad is ready, no conversion starts this time: a reload is requested and the
                // user is told to try again through a toast.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    //recharger une nouvelle Annonce
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    Toast.makeText(getApplicationContext(), getString(R.string.unknow_error_ads), Toast.LENGTH_LONG).show();
                }
                //Par défaut, le bouton permet de fermer la boite de dialogue
                dialog.dismiss();
            }
        });
        alertDialog.setTitle(getString(R.string.dialog_title_information));//define title
        alertDialog.setMessage(getString(R.string.dialog_info_start_convert)); // custom message
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Permet de sauvegarder l'état actuel de l'activité, se déclanche si l'état change
     * Par exemple si l'appareil passe en mode paysage
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves spinner positions, widget enabled states, the shown output path and the three
        // selection strings, under the keys that restaureState reads back.
        savedInstanceState.putInt("spinnerSelectFormat", spinnerSelectFileFormat.getSelectedItemPosition());
        savedInstanceState.putInt("spinnerOutputFormat", spinnerOutputFormat.getSelectedItemPosition());
        savedInstanceState.putString("textViewOutputConvertFiledFolderPath", textViewOutputConvertFiledFolderPath.getText().toString());
        savedInstanceState.putBoolean("buttonStartConvert", buttonStartConvert.isEnabled());
        savedInstanceState.putBoolean("spinnerOutputFormat-enabled", spinnerOutputFormat.isEnabled());

        savedInstanceState.putString("selectedFilePath", selectedFilePath);
        savedInstanceState.putString("selectedFileFormat", selectedFileFormat);
        savedInstanceState.putString("selectedOutputFormat", selectedOutputFormat);
    }

    /**
     * Intercepte le bouton retour afin de ne pas rompre directement le rendu de l'activité.
     * L'application passe simplement en arrière-plan.
     *
     * @param key  KeyEvent.KEYCODE_BACK
     */
    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Returning true consumes the back press and sends the whole task to the background
        // instead of finishing the activity, so a running conversion and the screen state are
        // kept.
        if (key == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        // Any other key keeps its default handling.
        return super.onKeyDown(key, event);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // restaureState also runs from onCreate when a bundle exists, so on recreation the state
        // is applied twice from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
        restaureState(savedInstanceState);
    }

    /**
     * Permet de modifier la police d'écriture pour changer l'aspect de l'application
     */
    private void setTypeface(Typeface myfont) {
        // Only these seven views get the asset font; the spinners keep their default typeface.
        btnSelectAudioFile.setTypeface(myfont);
        buttonStartConvert.setTypeface(myfont);
        textViewOutputConvertFiledFolderPath.setTypeface(myfont);
        textViewProgress.setTypeface(myfont);
        textViewLabelFileFormat.setTypeface(myfont);
        textViewLabelOutputFormat.setTypeface(myfont);
        textViewOuputLabel.setTypeface(myfont);
    }

    /**
     * Affiche une boite de dialogue non annulable qui ferme l'activité
     */
    private void showExitDialogBox(String title, String message, String btnString) {
        // Used when permissions are refused. The OK button is the only way to close the dialog,
        // and it finishes the activity.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btnString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        // Set on the built dialog as well as the builder, and touches outside are ignored too, so
        // the dialog can only leave through its button.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_CODE: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // permission was not granted
                        showExitDialogBox(getString(R.string.dialog_title_warn), getString(R.string.need_authorisation), getString(R.string.ok));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // Positions map to output formats as follows: 2 gives MP3, 5 gives WAV, and position 0 or
        // anything above 6 leaves selectedAudioFormat null. The item text is stored whatever the
        // position.
        this.selectedOutputFormat = (String) parent.getItemAtPosition(pos);

        switch (pos) {
            case 1:
                selectedAudioFormat = AudioFormat.AAC;
                break;
            case 2:
                selectedAudioFormat = AudioFormat.MP3;
                break;
            case 3:
                selectedAudioFormat = AudioFormat.M4A;
                break;
            case 4:
                selectedAudioFormat = AudioFormat.WMA;
                break;
            case 5:
                selectedAudioFormat = AudioFormat.WAV;
                break;
            case 6:
                selectedAudioFormat = AudioFormat.FLAC;
                break;
            default:
                selectedAudioFormat = null;
                break;
        }
        // Re-evaluated on every output change, so picking the input's own format again disables
        // the start button and shows the warning toast.
        checkForActivateButtonStart();
    }

    /**
     * Permet de vérifier si l'utilisateur a validé son format d'entrée et sortie.
     * S'il a sélectionné deux fois le même, le bouton est desactivé
     */
    private void checkForActivateButtonStart() {
        // Disables the button when no file path is known, whatever formats are chosen.
        if (selectedFilePath == null) {
            buttonStartConvert.setEnabled(false);
            return;
        }

        if (selectedFileFormat == null || selectedOutputFormat.length() <= 0 || selectedFileFormat.length() <= 0) {
            buttonStartConvert.setEnabled(false);
            return;
        }
        // Example: for a picked "song.mp3" the input format is "mp3". Choosing "wav" as output
        // enables the button, while choosing "mp3" disables it and shows the toast.
        if (!selectedOutputFormat.equals(selectedFileFormat)) {
            buttonStartConvert.setEnabled(true);
        } else {
            buttonStartConvert.setEnabled(false);
            Toast.makeText(getApplicationContext(), getString(R.string.choose_different_format), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // An empty string makes the next check disable the start button through its length test.
        this.selectedOutputFormat = "";
    }

    /**
     * Permet de récupérer l'url du fichier sélectionné par l'utilisateur, puis compare leurs extenssion avec celle supporté par l'application
     * Si cela correspond, il les selectionne dans la liste déroulante
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_FILE && resultCode == RESULT_OK) {
            // Three path helpers are tried in turn, and each later one runs only if every earlier
            // one gave null or threw.
            Uri uri = data.getData();

            /**
             * * Permet de récupére le chemin du fichier sélectionné par l'utilisateur
             */
            try {
                // An exception here is logged and turned into null, so the next helper is tried.
                selectedFilePath = ImageFilePath.getPath(this, uri);
            } catch (Exception e) {
                e.printStackTrace();
                selectedFilePath = null;
            }

            if (selectedFilePath == null) {
                try {
                    selectedFilePath = FilePath.getPath(this, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (selectedFilePath == null) {
                try {
                    selectedFilePath = RealPathUtil.getRealPath(this, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (selectedFilePath != null) {
                String[] supportedAudioFormat = getResources().getStringArray(R.array.supported_format);
                // Clears the previous result path, because it belongs to the file picked earlier.
                textViewOutputConvertFiledFolderPath.setText("");

                boolean isSupported = false;
                int index = 0;
                // index counts entries until the first match, and it is then used directly as the
                // input spinner's position, so that spinner must list the supported_format entries
                // in the same order. Example: "/music/Track.FLAC " trims and lowercases to
                // "/music/track.flac", which ends with ".flac", so an entry "flac" matches.
                for (String key : supportedAudioFormat) {
                    //certains fichier contenant des espaces, ce qui ne retourne pas la bonne extension, donc on va les supprimer au debut et la fin
                    if (selectedFilePath.trim().toLowerCase().endsWith("." + key.trim().toLowerCase())) {
                        isSupported = true;
                        selectedFileFormat = key;
                        break;
                    }
                    index++;
                }

                if (isSupported) {
                    spinnerSelectFileFormat.setSelection(index);
                    spinnerOutputFormat.setEnabled(true);
                    checkForActivateButtonStart();
                } else {
                    /*
                    * Précaution. Si une erreur est détectée, on va tout remettre par défaut
                    * */
                    selectedFileFormat = null;
                    // An unsupported extension resets both spinners to position 0 and locks the
                    // output choice and start button until a supported file is picked.
                    spinnerSelectFileFormat.setSelection(0);
                    spinnerOutputFormat.setSelection(0);
                    spinnerOutputFormat.setEnabled(false);
                    buttonStartConvert.setEnabled(false);
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_selected_file), Toast.LENGTH_LONG).show();
                // selectedFilePath is null here, so this call only disables the start button.
                checkForActivateButtonStart();
            }
        }
    }

    /**
     * Permet de déclancher le traitement correspondant au boutton sur lequel l'utilisateur vient de cliquer.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonChooseAudioFile:
                // Cleared in both branches, so a later onFailure is read as a load failure unless
                // startConvert has run since.
                hasStartConvert = false;

                // Opens the system document picker limited to openable audio documents; the result
                // comes back in onActivityResult with CHOOSE_FILE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("audio/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, CHOOSE_FILE);
                break;
            case R.id.buttonStartConvert:
                hasStartConvert = false;
                // This does not convert yet; conversion starts only from the interstitial's
                // onAdLeftApplication callback.
                showAdsDialog();
                break;
        }
    }

    /**
     * Permet de déclancher la converion audio
     */
    private void startConvert() {
        // Set before convert() so that onFailure treats an error as a conversion failure and
        // restores the controls. Those controls are disabled until onSuccess(File) or onFailure
        // runs, which stops a second run or a change of input during this one.
        hasStartConvert = true;
        buttonStartConvert.setEnabled(false);
        btnSelectAudioFile.setEnabled(false);
        spinnerOutputFormat.setEnabled(false);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        textViewProgress.setVisibility(TextView.VISIBLE);

        // Converts the picked file path to the AudioFormat chosen from the output spinner; results
        // arrive in onSuccess(File) or onFailure.
        AndroidAudioConverter.with(this)
                .setFile(new File(selectedFilePath))
                .setFormat(selectedAudioFormat)
                .setCallback(this)
                .convert();
    }

    /**
     * This overload, with no arguments, is the load callback for the load call in onCreate;
     * without it AndroidAudioConverterIsLoaded stays false and the ad callback never starts a
     * conversion.
     */
    @Override
    public void onSuccess() {
        //convertisseur chargé correctement
        AndroidAudioConverterIsLoaded = true;
    }

    /**
     * Conversion callback: it resets the flag and unlocks the same controls that startConvert
     * locked, and shows the output file's absolute path in the view and in a toast.
     */
    @Override
    public void onSuccess(File convertedFile) {
        //traitement de conversion terminé
        hasStartConvert = false;
        textViewOutputConvertFiledFolderPath.setText(convertedFile.getAbsolutePath());

        progressBar.setVisibility(ProgressBar.GONE);
        textViewProgress.setVisibility(TextView.GONE);
        buttonStartConvert.setEnabled(true);
        btnSelectAudioFile.setEnabled(true);
        spinnerOutputFormat.setEnabled(true);

        Toast.makeText(getApplicationContext(), getString(R.string.find_file_toast) + " " + convertedFile.getAbsolutePath(), Toast.LENGTH_LONG).show();


    }

    @Override
    public void onFailure(Exception error) {
        // With no conversion in progress the failure is taken to come from loading, so the loaded
        // flag is cleared, which blocks any later ad-triggered conversion.
        if (!hasStartConvert) {
            AndroidAudioConverterIsLoaded = false;
            Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
        } else {
            // Conversion failure: it undoes startConvert's locking and hides the progress views,
            // so the user can retry or pick another file.
            hasStartConvert = false;
            buttonStartConvert.setEnabled(true);
            progressBar.setVisibility(ProgressBar.GONE);
            textViewProgress.setVisibility(TextView.GONE);
            btnSelectAudioFile.setEnabled(true);
            spinnerOutputFormat.setEnabled(true);
            Toast.makeText(getApplicationContext(), getString(R.string.error_while_converting), Toast.LENGTH_LONG).show();

        }
    }
}
