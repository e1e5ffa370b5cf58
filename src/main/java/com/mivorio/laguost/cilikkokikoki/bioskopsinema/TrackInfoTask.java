package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.os.AsyncTask;

/** A background fetch of what a track is: its tags, or its stream server's status. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
