/*
 * Opens the aves.db database shipped as an asset; any installed copy older than DATABASE_VERSION
 * is replaced by a fresh copy.
 */
package com.mivevel;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class BaseDeDatos extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "aves.db";
    private static final int DATABASE_VERSION = 20170225;

    public BaseDeDatos(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setForcedUpgrade(DATABASE_VERSION);
    }
}
