package com.garsato.fileaudioconverter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Donne le chemin d'un document choisi dans le sélecteur du système (stockage externe ou médias).
 */
public class ImageFilePath {

    /**
     * @return le chemin du fichier, ou null si l'Uri ne vient pas de ces fournisseurs
     */
    public static String getPath(Context context, Uri uri) {
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            // id "primary:Music/song.wav"
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // id "audio:42"
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("audio".equals(split[0])) {
                return FilePath.getDataColumn(context,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1])));
            }
        }
        return null;
    }
}
