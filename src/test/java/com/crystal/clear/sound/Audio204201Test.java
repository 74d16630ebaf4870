package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio204201's jobs, as the launcher opens it, and its own answer to an asset that cannot be
 * opened.
 */
public class Audio204201Test extends ScreenJobs<Audio204201> {
    @Override
    int position() {
        return 1;
    }

    @Override
    String[] titles() {
        return new String[] {"More tones", "Tone E", "Tone G", "Tone B", "Bells"};
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesItsOwnToast() throws Exception {
        track(0).uri = "missing.wav";
        select(0, 6);
        assertEquals("Error getting track info for missing.wav", ShadowToast.getTextOfLatestToast());
        // No info dialog opens (Robolectric's removeDialog does not close the progress dialog).
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
