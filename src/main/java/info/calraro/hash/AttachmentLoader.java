/*
 * Serves Picasso image requests whose URI scheme is cbl_att by reading an attachment from a
 * Couchbase Lite database. The database sits in a static field, so every instance shares it: the
 * one-argument constructor sets it, and the no-argument constructor leaves it as last set. load
 * splits the URI into a document id and an attachment name, reads that attachment from the
 * document's current revision, and returns its stream marked as loaded from disk. A missing
 * attachment or any exception inside the try block yields null.
 */
package info.calraro.hash;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.io.InputStream;

public class AttachmentLoader extends RequestHandler {

    private static final String SCHEME = "cbl_att";

    public AttachmentLoader() {

    }

    public AttachmentLoader(Database db) {
        database = db;
    }

    @Override
    public boolean canHandleRequest(Request request) {
        return SCHEME.equals(request.uri.getScheme());
    }

    @Override
    public RequestHandler.Result load(Request request, int reqWidth) {
        // eg: cbl_att://f8eba47de8d0ff38a3ebb713d8a52292/0_0.jpg
        String uri = request.uri.toString();
        String docId = extractId(uri);
        String name = extractName(uri);
        try {
            Document doc = database.getDocument(docId);
            SavedRevision rev = doc.getCurrentRevision();
            Attachment attachment = rev.getAttachment(name);
            if (attachment != null) {
                InputStream is = attachment.getContent();
                return new RequestHandler.Result(is, Picasso.LoadedFrom.DISK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String extractId(String uri) {
        // Skips the scheme plus "://", which is 10 characters, then takes the text before the
        // first slash.
        String tmp = uri.substring(SCHEME.length()+"://".length(), uri.length());
        String[] arr = tmp.split("/");
        return arr[0];
    }

    private String extractName(String uri) {
        String tmp = uri.substring(SCHEME.length()+"://".length(), uri.length());
        String[] arr = tmp.split("/");
        // The URI needs a slash after the id, or this index throws; the throw escapes load because
        // this runs before its try block.
        return arr[1];
    }

    private static Database database;
}
