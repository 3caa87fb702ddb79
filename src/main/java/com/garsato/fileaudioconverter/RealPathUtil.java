package com.garsato.fileaudioconverter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Dernier recours : copie le contenu d'une Uri sans chemin (téléchargements, cloud) dans le dossier
 * externe de l'application, pour que le convertisseur ait un vrai fichier à lire.
 */
public class RealPathUtil {

    /**
     * @return le chemin de la copie, ou null si l'Uri ne peut pas être ouverte
     */
    public static String getRealPath(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        if (name == null) {
            return null;
        }
        File copy = new File(context.getExternalFilesDir(null), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        return copy.getPath();
    }
}
