/*
 * Handles requests without acting on them; the handler keeps a root path, a context and the
 * external storage path.
 */
package sia.filetransfer.pcserver.handlers;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class PlaceholderHandler  implements HttpRequestHandler {

    private String rootPath;
    /**
     * Resolved once, when the handler is created.
     */
    String storageRoot = Environment.getExternalStorageDirectory().toString();
    Context context;

    public PlaceholderHandler(String path, Context mcontext) {
        rootPath = path;
        context = mcontext;
    }

    /**
     * Sets neither a status nor an entity, so the response goes back as it was passed in.
     */
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {

    }
}
