/*
 * Holds the name, host, port and worker thread shared by the server and transfers; start launches
 * that thread.
 */
package sia.filetransfer.sharefile.wifi;

public class TransferBase {

    protected String name;
    protected String host;
    protected int port;
    protected Thread thread;

    public TransferBase() {
    }

    public void start() {
        this.thread.start();
    }

    public String getName() {
        return this.name;
    }

}
