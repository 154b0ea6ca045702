/*
 * Titled group of transfer items that holds a list of items and, apart from it, one single item.
 * The class creates neither, so both stay null until their setters run.
 */
package sia.filetransfer.sharefile.model;

import java.util.ArrayList;

public class ShareGroup {
    private String title;
    private ArrayList<TransferItem> items;
    private TransferItem item;

    public String getTitle() {
        return title;
    }

    public void setItems(ArrayList<TransferItem> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItem(TransferItem item) {
        this.item = item;
    }

    public ArrayList<TransferItem> getItems() {
        return items;
    }

    public TransferItem getItem() {
        return item;
    }
}
