/*
 * Static helpers that forward to Android autofill methods of a TextInputLayout or construct
 * java.nio.file exceptions from a string; they keep no state, so calls may come in any order.
 */
package freemarker.core;

import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

public final class _Java8Impl$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the id the layout itself reports; a null layout throws NullPointerException.
     */
    public static AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * The string becomes the exception's file, since this constructor's single argument is a file
     * path.
     */
    public static FileSystemException newFileSystemException(String str) {
        return new FileSystemException(str);
    }

    /**
     * The string is likewise taken as the file where the loop was found.
     */
    public static FileSystemLoopException newFileSystemLoopException(String str) {
        return new FileSystemLoopException(str);
    }

    public static void m() {
    }

    /**
     * Structure and flags reach the layout unchanged, so whatever the layout fills in lands in the
     * caller's structure.
     */
    public static void onProvideAutofillStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void m$1() {
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }
}
