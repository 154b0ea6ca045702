/*
 * Receives one file over an accepted socket. The constructor runs the header handshake on the
 * caller's thread. run, on the object's own thread, writes a confirmation byte, picks a free
 * target file and copies the socket stream into it until the sender closes. The header fills
 * inherited TransferState fields (name, md5, storage folder, folder-mode and part flags, total
 * length), and the getters expose these, the saved path and the task index. Header paths are
 * checked against the save directory before run can start. A ReceiveSpeedMonitor thread samples
 * transferred while run copies and writes speed into the shared state.
 */
package sia.filetransfer.sharefile.wifi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import sia.filetransfer.sharefile.model.FileEntry;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.StoragePaths;

/*
* Receiver class controls Receiving same as FileSender class
* When a connection initiated, FileServer Class Create Reciver thread in this class
*
* */
public class FileReceiver extends TransferState implements Runnable {
    private DataInputStream input;
    private Socket socket;
    private DataOutputStream output;
    private String saveDir;
    private String savedPath;
    /**
     * Read from the system property at class load; it joins folder and file names in
     * createTargetFile and in the containment check.
     */
    public static final String fileSeparator;
    /**
     * Holds, as text, the int the sender writes first; FileSender puts its partIndex there.
     */
    private String taskIndex;

    static {
        fileSeparator = System.getProperties().getProperty("file.separator");
    }

    /**
     * The header handshake runs here, on the caller's thread. The thread is only created, and
     * start must be called before any file content is read.
     */
    public FileReceiver(Socket socket, String saveDir, String senderName) throws IOException {
        this.name = senderName;
        this.socket = socket;
        this.saveDir = saveDir;
        thread = new Thread(this);
        readHeader();
    }

    /**
     * Header order must match FileSender.run: write our name in GBK, then read an int task index,
     * a long total length, then the header text. The header has no length of its own: a JSON header
     * is read until its closing brace, as it may come in several segments or exceed the buffer;
     * an old "md5:name" header is taken from a single read.
     */
    private void readHeader() throws IOException {
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        finished = false;
        buffer = new byte[1024];
        readCount = 0;
        transferred = 0;
        totalLength = 0;
        host = socket.getInetAddress().getHostAddress();
        output.write(name.getBytes("GBK"));
        output.flush();
        // Only the sender's partIndex arrives here; the combined index FileSender builds is logged
        // on its side and never sent.
        taskIndex = String.valueOf(input.readInt());
        Logger.d("TAG", "Successfully Read Index" + taskIndex);
        // totalLength is the count the speed monitor stops at; the copy loop in run does not use
        // it and reads to end of stream.
        totalLength = input.readLong();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        String headerText;
        do {
            readCount = input.read(buffer);
            if (readCount < 0) {
                throw new EOFException("Sender closed the connection");
            }
            header.write(buffer, 0, readCount);
            // Decoding the whole accumulated buffer on each pass keeps a GBK character that was
            // split across two reads intact once both halves arrive.
            headerText = header.toString("GBK");
        } while (headerText.startsWith("{") && !headerText.endsWith("}"));
        Logger.d("TAG", "Out String =>" + headerText);

        try {
            Gson gson = new Gson();
            // FileEntry fields carry other data here: path is the md5, type is the storage folder,
            // selected is folder mode, size is the folder total, hidden marks the first part and
            // readable marks the last part. These must match the setters in FileSender.run.
            FileEntry entry = gson.fromJson(headerText, (new TypeToken<FileEntry>() {
            }).getType());
            fileName = entry.getName();
            fileMd5 = entry.getPath();
            storagePath = entry.getType();
            folderMode = entry.selected;
            folderSize = entry.size;
            firstPart = entry.isHidden();
            lastPart = entry.isReadable();
            Logger.d("TAG", "File MD5 =>" + fileMd5);
            Logger.d("TAG", "File Name =>" + fileName);
            Logger.d("TAG", "Successfully Read File Name");
        } catch (JsonSyntaxException e) {
            // Older senders send "md5:name" instead of JSON
            String[] splitLine = headerText.split(":");
            // For "abc123:photo.jpg", fileMd5 becomes "abc123" and fileName "photo.jpg";
            // storagePath stays null, so createTargetFile picks a MIME-type folder.
            fileName = splitLine[1];
            fileMd5 = splitLine[0];
        }

        // The storage folder on its own and the folder joined with the file name must both resolve
        // inside saveDir; a null fileName skips the second check.
        boolean hasStoragePath = storagePath != null && !storagePath.isEmpty();
        if ((hasStoragePath && !resolvesInsideSaveDir(storagePath))
                || (fileName != null && !resolvesInsideSaveDir(hasStoragePath ? storagePath + fileSeparator + fileName : fileName))) {
            // Closing here means the sender never gets its confirmation byte, since the
            // constructor throws and no receiver object is returned.
            socket.close();
            throw new IOException("Invalid file path: " + fileName);
        }
    }

    /**
     * Resolves relativePath against the canonical saveDir and accepts it only when the canonical
     * result is saveDir itself or lies below it. Canonicalising collapses ".." segments, so with
     * saveDir /base, "../etc/x" becomes /etc/x and fails. The separator is appended before the
     * prefix test so that a sibling such as /base2/f is not taken as lying under /base.
     */
    private boolean resolvesInsideSaveDir(String relativePath) throws IOException {
        File base = new File(saveDir).getCanonicalFile();
        String basePath = base.getPath();
        String targetPath = new File(base, relativePath).getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        if (!basePath.endsWith(fileSeparator)) {
            basePath = basePath + fileSeparator;
        }
        return targetPath.startsWith(basePath);
    }

    /**
     * Uses the header's storagePath under saveDir when present. Otherwise it uses a subfolder of
     * saveDir named by the MIME category of fileName: audio, video, image, app or other. The
     * folder is created if absent. The name is then made unique and the file created empty;
     * savedPath is set only when createNewFile does not throw.
     */
    private File createTargetFile() {
        File saveDirFile = new File(saveDir);
        if (!saveDirFile.exists()) {
            saveDirFile.mkdir();
        }

        String targetFilePath = null;
        String fileMimeType = StoragePaths.getMimeType(fileName);
        File f;
        if (storagePath != null && !storagePath.isEmpty()) {
            Logger.log("TAG", "Storage Path==>" + storagePath);
            File storageFolder = new File(saveDir, storagePath);
            if (!storageFolder.exists()) {
                storageFolder.mkdirs();
            }

            targetFilePath = storageFolder.getPath() + fileSeparator + fileName;
            Logger.log("TAG", "Full File Path==>" + targetFilePath);
        } else if (fileMimeType.equals("audio/*")) {
            f = new File(saveDir, "audio");
            if (!f.exists()) {
                f.mkdir();
            }

            targetFilePath = f.getPath() + fileSeparator + fileName;
        } else if (fileMimeType.equals("video/*")) {
            f = new File(saveDir, "video");
            if (!f.exists()) {
                f.mkdir();
            }

            targetFilePath = f.getPath() + fileSeparator + fileName;
        } else if (fileMimeType.equals("image/*")) {
            f = new File(saveDir, "image");
            if (!f.exists()) {
                f.mkdir();
            }

            targetFilePath = f.getPath() + fileSeparator + fileName;
        } else if (fileMimeType.equals("apk/*")) {
            f = new File(saveDir, "app");
            if (!f.exists()) {
                f.mkdir();
            }

            targetFilePath = f.getPath() + fileSeparator + fileName;
        } else {
            f = new File(saveDir, "other");
            if (!f.exists()) {
                f.mkdir();
            }

            targetFilePath = f.getPath() + fileSeparator + fileName;
        }

        // Append "(n)" before the extension until the name is free
        f = new File(targetFilePath);
        // i starts at 1 and is raised before its first use, so the first rename is (2): photo.jpg,
        // then photo(2).jpg, then photo(3).jpg.
        int i = 1;
        // The dot is searched for in the whole path; when there is none, the suffix goes on the
        // end, as in notes(2).
        int extensionPos = targetFilePath.lastIndexOf(".");

        while (f.exists()) {
            ++i;
            if (extensionPos < 0) {
                f = new File(targetFilePath + "(" + i + ")");
            } else {
                f = new File(targetFilePath.substring(0, extensionPos) + "(" + i + ")" + targetFilePath.substring(extensionPos));
            }
        }

        try {
            // Creating the file now reserves the chosen name before run opens a stream on it.
            f.createNewFile();
            savedPath = f.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return f;
    }

    public String getSavedPath() {
        return savedPath;
    }

    public String getTaskIndex() {
        return taskIndex;
    }

    public boolean isFolderMode() {
        return this.folderMode;
    }

    public boolean isFirstPart() {
        return this.firstPart;
    }

    public boolean isLastPart() {
        return this.lastPart;
    }

    public long getFolderSize() {
        return this.folderSize;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void run() {
        try {
            // The sender blocks on this byte before it writes any content, so the header reads in
            // readHeader cannot take in file bytes.
            output.write(1); // Give confirmation
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DataOutputStream fileOutput = null;

        try {
            fileOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(createTargetFile())));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            (new ReceiveSpeedMonitor()).start();

            // Reads until the sender closes its socket; the content has no length marker of its
            // own, and transferred grows here while the monitor samples it.
            while ((this.readCount = this.input.read(this.buffer)) != -1) {
                fileOutput.write(this.buffer, 0, this.readCount);
                this.transferred += this.readCount;
            }

            fileOutput.flush();
            try {
                if (this.socket != null) {
                    this.socket.close();
                }

                fileOutput.close();
                // On this path finished is set only after both closes succeed, so isCompleted
                // stays false until then.
                this.finished = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // An I/O failure also marks the transfer finished, which ends the speed monitor's
            // loop.
            this.finished = true;
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            this.finished = true;
        } catch (Throwable e) {
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
                if (fileOutput != null) {
                    fileOutput.close();
                }
                this.finished = true;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }

    }

    /**
     * Samples transferred about every 500 ms until it reaches totalLength or finished is set, then
     * resets speed to zero. Speed is in bytes per second: 50,000 new bytes over a 500 ms gap gives
     * 1000 * 50000 / 500 = 100,000. The first pass measures only the moment since the thread
     * started, so it mostly reports 0.
     */
    private class ReceiveSpeedMonitor extends Thread {
        public ReceiveSpeedMonitor() {
        }

        public void run() {
            super.run();
            long lastTransferred = FileReceiver.this.transferred;
            long lastCheck = System.currentTimeMillis();

            while (FileReceiver.this.transferred < FileReceiver.this.totalLength && !FileReceiver.this.finished) {
                long now = System.currentTimeMillis();
                long currentTransferred = FileReceiver.this.transferred;
                long time_delta = now - lastCheck;
                if (time_delta != 0L) {
                    FileReceiver.this.speed = (long) (1000.0D * (double) (FileReceiver.this.transferred - lastTransferred) / (double) time_delta);
                } else {
                    FileReceiver.this.speed = 0L;
                }

                lastCheck = now;

                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    ;
                }

                // lastTransferred takes the value read before the sleep, pairing it with lastCheck
                // for the next pass.
                lastTransferred = currentTransferred;
            }

            FileReceiver.this.speed = 0L;
        }
    }
}
