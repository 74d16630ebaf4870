package com.crystal.clear.sound;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (MetadataTask, FileMetadataTask, AssetInfoTask). A screen keeps
 * its running lookup in one field of this type, so it can cancel it. A cancelled lookup calls back
 * nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
