package com.garsato.fileaudioconverter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Donne le chemin d'une Uri "file", ou d'une Uri "content" dont le fournisseur a une colonne _data.
 */
public class FilePath {

    /**
     * @return le chemin du fichier, ou null
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri);
        }
        return null;
    }

    /**
     * @return la colonne _data de la première ligne de l'Uri, ou null
     */
    static String getDataColumn(Context context, Uri uri) {
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            int index = cursor == null ? -1 : cursor.getColumnIndex(column);
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index);
            }
        }
        return null;
    }
}
