/*
 * Posted by startSearch with a 10-second delay; it ends the search and rebuilds the list from the
 * targets found.
 */
package com.teltario.playto.preferencedialog;

final class SearchTimeoutTask implements Runnable {
    private PlayToPreferenceFragment fragment;

    SearchTimeoutTask(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.stopSearch();
        fragment.applyState();
    }
}
