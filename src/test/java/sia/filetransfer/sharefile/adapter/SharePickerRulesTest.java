/*
 * Checks the helpers behind the share picker without any screen: FileBrowserAdapter's ordering,
 * view types and selection, StoragePaths' icon index, MIME type and root path, and FormatUtils'
 * int-to-bytes conversion. Robolectric supplies the emulated external storage that fixtures are
 * written to and that getRootPath is compared with.
 */
package sia.filetransfer.sharefile.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sia.filetransfer.sharefile.utils.FileListOptions;
import sia.filetransfer.sharefile.utils.FormatUtils;
import sia.filetransfer.sharefile.utils.StoragePaths;

/** The rules the share picker rests on: file order, file selection, file kinds. */
@RunWith(RobolectricTestRunner.class)
public class SharePickerRulesTest {

    /**
     * Creates a folder (with parents) or an empty file under dir and returns it, so the adapter
     * gets real File objects; the boolean results of mkdirs and createNewFile are ignored.
     */
    private static File make(File dir, String name, boolean folder) throws Exception {
        File f = new File(dir, name);
        if (folder) {
            f.mkdirs();
        } else {
            f.createNewFile();
        }
        return f;
    }

    private static List<String> names(List<File> files) {
        List<String> out = new ArrayList<>();
        for (File f : files) {
            out.add(f.getName());
        }
        return out;
    }

    @Test
    public void filesSortFoldersFirstThenByNameIgnoringCase() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "sort");
        dir.mkdirs();
        // The input is mixed: a lowercase file before an uppercase one, and folders between files.
        List<File> files = Arrays.asList(make(dir, "b.txt", false), make(dir, "zeta", true), make(dir, "A.txt", false),
                make(dir, "Camera", true));
        FileBrowserAdapter adapter = new FileBrowserAdapter();
        adapter.setFiles(files, FileListOptions.SortOrder.NAME_ASC);
        // Folders come first (Camera before zeta), then files with "A.txt" before "b.txt", so the
        // name comparison ignores case.
        assertEquals(Arrays.asList("Camera", "zeta", "A.txt", "b.txt"), names(adapter.getFiles()));
        // folder rows, file rows, and the empty footer after them
        assertEquals(2, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(2));
        assertEquals(6, adapter.getItemViewType(4));
    }

    @Test
    public void fileSelectionIsKeptByNameAndFileAndDroppedOnANewListing() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "sel");
        dir.mkdirs();
        FileBrowserAdapter adapter = new FileBrowserAdapter();
        // After sorting, the folder "two" is at position 0 and "one.txt" at 1.
        adapter.setFiles(Arrays.asList(make(dir, "one.txt", false), make(dir, "two", true)), FileListOptions.SortOrder.NAME_ASC);
        // The second argument sets the state instead of flipping it, so true selects and false
        // (below) clears.
        adapter.toggleSelection(0, true);
        adapter.toggleSelection(1, true);
        assertTrue(adapter.isSelected(0));
        // Selected names come back in list order, folder first.
        assertEquals(Arrays.asList("two", "one.txt"), adapter.getSelectedNames());
        assertEquals(2, adapter.getSelectedFiles().size());
        // Clearing position 0 drops "two", leaving only the file.
        adapter.toggleSelection(0, false);
        assertFalse(adapter.isSelected(0));
        assertEquals(Arrays.asList("one.txt"), names(adapter.getSelectedFiles()));
        // Passing the very same files again still clears the selection: every setFiles call starts
        // a new listing.
        adapter.setFiles(adapter.getFiles(), FileListOptions.SortOrder.NAME_ASC);
        assertTrue(adapter.getSelectedNames().isEmpty());
        assertTrue(adapter.getSelectedFiles().isEmpty());
    }

    @Test
    public void fileKindsPickTheIconTheReceiveFolderAndTheViewer() {
        // Extension matching ignores case, since "JPG" still gives index 0; a name with no
        // extension gives 3 and an apk 4.
        assertEquals(0, StoragePaths.getIconIndex(new File("a/Photo.JPG")));
        assertEquals(1, StoragePaths.getIconIndex(new File("song.mp3")));
        assertEquals(2, StoragePaths.getIconIndex(new File("clip.mkv")));
        assertEquals(3, StoragePaths.getIconIndex(new File("notes")));
        assertEquals(4, StoragePaths.getIconIndex(new File("app.apk")));
        assertEquals("audio/*", StoragePaths.getMimeType("x.wav"));
        assertEquals("apk/*", StoragePaths.getMimeType("x.apk"));
        assertEquals("*/*", StoragePaths.getMimeType("x.pdf"));
        assertEquals(StoragePaths.getRootPath(), Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Test
    public void dhcpAddressBytesAreInNetworkOrder() throws Exception {
        assertEquals("127.0.0.1", InetAddress.getByAddress(FormatUtils.intToBytes(0x0100007F)).getHostAddress());
        assertEquals("1.2.3.4", InetAddress.getByAddress(FormatUtils.intToBytes(0x04030201)).getHostAddress());
    }
}
