/*
 * Returns as plain text whatever IndexRegistry holds for the id sent in the request body, or
 * answers 400 with no body when the id is missing.
 */
package sia.filetransfer.pcserver.handlers;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import sia.filetransfer.pcserver.http.IndexRegistry;
import sia.filetransfer.pcserver.http.PostBodyParser;

public class ItemInfoHandler implements HttpRequestHandler {

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {


        String itemID = new PostBodyParser().parseBodyParams(request).get("id");


        if (itemID == null) {
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            return;
        }

        Object item = IndexRegistry.getIndex(itemID);
        // String concatenation turns the item into its toString text, and a null item into the
        // word "null".
        StringEntity stringEntity = new StringEntity("" + item, "UTF-8");
        response.setEntity(stringEntity);
    }
}
