package de.ralrazo;

import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

/** Files in external storage as the tests hand them to the app, and the app's FileProvider URIs of them. */
final class Scans {

    static final String AUTHORITY = "de.ralrazo.dot3d.internaldev.fileprovider";

    private Scans() {
    }

    /** Writes its own name into the file. Android makes the FileProvider at start, Robolectric on first use: done here. */
    static File file(String name) throws Exception {
        Host.context().getContentResolver().acquireContentProviderClient(AUTHORITY).close();
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    static Uri uri(File file) {
        return FileProvider.getUriForFile(Host.context(), AUTHORITY, file);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }
}
