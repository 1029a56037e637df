package com.quarero.Tembang.Lawas.Malaysia;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info. Params are Objects, so that a screen can execute any of
 * the tasks through this type; each task casts its own input. Results reach their callback in
 * onPostExecute, on the main thread, and a cancelled task calls none.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
