package ru.bartwell.exfilepicker.data;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the picker's result, called by its obfuscated names: the folder of the chosen
 * items ("path", ending in a separator) and their names ("names") from the returned intent.
 */
public class ExFilePickerResult {
    private final String mPath;
    private final List<String> mNames;

    private ExFilePickerResult(String path, List<String> names) {
        mPath = path;
        mNames = names;
    }

    public static ExFilePickerResult getFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("path"))
            return null;
        ArrayList<String> names = intent.getStringArrayListExtra("names");
        return new ExFilePickerResult(intent.getStringExtra("path"), names != null ? names : new ArrayList<String>());
    }

    /**
     * Returns the number of chosen items.
     */
    public int a() {
        return mNames.size();
    }

    /**
     * Returns the names of the chosen items.
     */
    public List g() {
        return mNames;
    }

    /**
     * Returns the folder of the chosen items.
     */
    public String i() {
        return mPath;
    }
}
