/*
 * Shares one Picasso instance whose extra request handler is an AttachmentLoader built on the
 * given Couchbase database.
 */
package info.calraro.modules;

import android.content.Context;

import com.couchbase.lite.Database;
import com.squareup.picasso.Picasso;

import info.calraro.hash.AttachmentLoader;

public class PicassoAgent {
    public static final String TAG = "OttoBus";

    private static PicassoAgent uniqueInstance; //实例

    private Picasso picasso;

    private PicassoAgent(Context context, Database db) {
        picasso = new Picasso.Builder(context).addRequestHandler(new AttachmentLoader(db)).build();
    }

    /**
     * Only the context and database from the first call are used; later calls get the same
     * instance whatever they pass.
     */
    public static synchronized PicassoAgent getInstance(Context context, Database db) {

        if (uniqueInstance == null) {
            uniqueInstance = new PicassoAgent(context, db);
        }
        return uniqueInstance;
    }

    public Picasso getPicasso() {
        return picasso;
    }
}
