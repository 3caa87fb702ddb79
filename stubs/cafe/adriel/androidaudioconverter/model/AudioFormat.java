/*
 * Replacement for AndroidAudioConverter's output formats (see AndroidAudioConverter).
 */
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    AAC, MP3, M4A, WMA, WAV, FLAC
}
