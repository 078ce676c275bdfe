/*
 * Declares the listener through which a track-info result, or a failed status-page dialog's
 * answer, is delivered.
 */
package net.mivorio.dev594165.app913207;

/**
 * The track-info result as the screens' helper classes take it.
 */
public interface ResultLoader {

    interface ResultListener {
        /**
         * A dialog's answer about a stream whose status page could not be read.
         *
         * @param message the stream's address.
         * @param code    the dialog button that was pressed.
         */
        void onError(String message, int code);

        void onResult(LoadResult result);
    }
}
