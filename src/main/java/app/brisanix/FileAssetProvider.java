/*
 * Serves bundled asset files through content URIs, using the URI path without its leading slash as
 * the asset name and the AssetManager captured in onCreate to open it. Both open methods hand back
 * the asset's own descriptor, query builds a one-row cursor with the name, the size when known, a
 * fixed JPEG type and the last path segment, and the write operations change nothing.
 */
package app.brisanix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The FileAssetProvider serves files from the app's assets, using the
 * path of the content URI as the asset name.
 *
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Assigned in onCreate from the context; every open and query call depends on it, so none of
     * them can work before the provider has been created.
     */
    private AssetManager assetManager;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // All assets will be jpeg
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException("Unable to open file: " + uri);
        }
        try {
            // openFd throws IOException for a missing asset and for one stored compressed; either
            // way the caller sees FileNotFoundException naming the URI.
            return assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException("Unable to open file: " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
                                                  Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; mimeTypeFilter and opts are ignored, so every requested
        // type gets the raw asset.
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException("Unable to open file: " + uri);
        }
        try {
            return assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException("Unable to open file: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String assetName = uri.getPath().substring(1);
        // Zero stands for an unknown size: an asset that cannot be opened leaves it at zero, and
        // so does a genuinely empty one.
        long length = 0;
        if (assetName != null) {
            try {
                AssetFileDescriptor afd = assetManager.openFd(assetName);
                if (afd != null) {
                    length = afd.getLength();
                    // The descriptor is opened only to read its length and is closed at once.
                    afd.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        String[] cols;
        // With a length of zero the SIZE column is left out altogether rather than reported as 0,
        // so readers of the cursor must cope with its absence.
        if (length == 0) {
            cols = new String[] { OpenableColumns.DISPLAY_NAME, "mime_type",
                    "_data" };
        } else {
            cols = new String[] { OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE, "mime_type", "_data" };
        }
        MatrixCursor c = new MatrixCursor(cols);
        if (length == 0) {
            // Values must line up with cols; for .../images/a.jpg both the display name and _data
            // are "a.jpg".
            c.addRow(new Object[] { uri.getLastPathSegment(),
                    "image/jpeg",
                    uri.getLastPathSegment() });
        } else {
            c.addRow(new Object[] { uri.getLastPathSegment(), length,
                    "image/jpeg",
                    uri.getLastPathSegment() });
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Like delete, reports zero affected rows and changes nothing.
        return 0;
    }

}
