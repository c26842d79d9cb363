package e.a.a;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ExFilePicker file and folder picker, called by its obfuscated names, which the
 * served library does not have. It starts its picker for a result with the options it was given;
 * ExFilePickerResult reads that result.
 */
public class a_2 {
    public static final String ACTION_PICK = "ru.bartwell.exfilepicker.action.PICK";

    /**
     * What can be chosen.
     */
    public enum a_3 {
        FILES,
        DIRECTORIES,
        ALL
    }

    private final Intent mIntent = new Intent(ACTION_PICK);

    /**
     * Only one item can be chosen.
     */
    public void a(boolean canChooseOnlyOneItem) {
        mIntent.putExtra("canChooseOnlyOneItem", canChooseOnlyOneItem);
    }

    /**
     * Shows the quit button.
     */
    public void d(boolean quitButtonEnabled) {
        mIntent.putExtra("quitButtonEnabled", quitButtonEnabled);
    }

    public void b(a_3 choiceType) {
        mIntent.putExtra("choiceType", choiceType.name());
    }

    public void c(String startDirectory) {
        mIntent.putExtra("startDirectory", startDirectory);
    }

    public void e(Activity activity, int requestCode) {
        activity.startActivityForResult(mIntent, requestCode);
    }
}
