// Stand-in for the User Messaging Platform, which is not served here: an error the stand-in reports.
package com.google.android.ump;

public final class FormError {
    private final String message;

    /**
     * Takes a message only; the UMP FormError also has an error code.
     */
    public FormError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
