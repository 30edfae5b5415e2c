package com.brabevik.djkhaled2020;

import android.os.AsyncTask;

/**
 * The common base of the track info lookups that the screen shows a progress dialog for.
 */
public abstract class BlinkTimer<Params, Result> extends AsyncTask<Params, Void, Result> {
}
