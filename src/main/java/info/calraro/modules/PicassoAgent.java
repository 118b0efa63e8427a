package info.calraro.modules;

import android.content.Context;

import com.couchbase.lite.Database;
import com.e.c.Picasso;

import info.calraro.hash.AttachmentLoader;

public class PicassoAgent {
    public static final String TAG = "OttoBus";

    private static PicassoAgent uniqueInstance; //实例

    private Picasso picasso;

    private PicassoAgent(Context context, Database db) {
        picasso = new Picasso.Builder(context).a(new AttachmentLoader(db)).a();
    }

    /**
     * Only the first call's context and db are used. Every later call returns that same Picasso,
     * whatever arguments it passes.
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
