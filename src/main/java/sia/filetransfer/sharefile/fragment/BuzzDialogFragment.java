/*
 * Shows a full-width dialog at the bottom of the screen for one peer, with a "buzz" action and, on
 * the hosting side only, a "kick out" action. A `newInstance` method sets exactly one of the two
 * connections: the `TcpServer` when this device hosts, or the `TcpClient` when it has joined a
 * host. The peer travels through the fragment arguments as JSON and is read back in `onCreate`.
 * Buzz sends a `SEND_BUZZ/` message through whichever connection is set. Kick-out tells the peer
 * it is closed, drops it from the server, and reports it to the host activity through
 * `OnClientKickedListener`.
 */
package sia.filetransfer.sharefile.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mpclassic.mpc.hd.R;

import java.util.ArrayList;

import sia.filetransfer.sharefile.model.ShareGroup;
import sia.filetransfer.sharefile.model.TransferItem;
import sia.filetransfer.sharefile.net.TcpClient;
import sia.filetransfer.sharefile.net.TcpServer;

public class BuzzDialogFragment extends DialogFragment {
    TextView buzzText;
    TextView kickText;
    TcpClient serverConnection;
    TcpServer clientConnection;
    TransferItem client;

    /**
     * Hosting side: the server reaches the peer by its name, and this connection is what makes the
     * kick-out row visible in `onCreateView`.
     */
    public static BuzzDialogFragment newInstance(TcpServer server, TransferItem client) {
        BuzzDialogFragment f = new BuzzDialogFragment();

        f.setClientConnection(server);
        f.setClient(client);
        return f;
    }

    /**
     * Joined side: messages go through the single connection to the host, so kick-out stays
     * hidden.
     */
    public static BuzzDialogFragment newInstance(TcpClient client, TransferItem peer) {
        BuzzDialogFragment f = new BuzzDialogFragment();

        f.setServerConnection(client);
        f.setClient(peer);
        return f;
    }

    private void setClientConnection(TcpServer client) {
        this.clientConnection = client;
    }

    private void setServerConnection(TcpClient client) {
        this.serverConnection = client;
    }

    /**
     * The peer also goes into the arguments, so a dialog the system recreates still knows it. The
     * connections cannot, so a recreated dialog offers no kick-out and its buzz only dismisses.
     */
    private void setClient(TransferItem client) {
        this.client = client;
        Bundle args = new Bundle();
        args.putString("client", new Gson().toJson(client));
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The peer is always replaced by a copy rebuilt from the JSON argument. The fragment must
        // therefore be built through a `newInstance` method; otherwise `getArguments()` returns
        // null here and this line throws.
        this.client = new Gson().fromJson(getArguments().getString("client"), TransferItem.class);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the inflated layout draw its own background,
        // without the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        // The attributes are read after `setGravity`, so writing them back keeps the bottom
        // gravity and only changes the size, giving a strip that spans the screen width.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_buzz_kickout, container);
        buzzText = (TextView) v.findViewById(R.id.txt_send_buzz);
        // The peer's path value is formatted into the `send_buzz` string as the label.
        buzzText.setText(String.format(this.getResources().getString(R.string.send_buzz), this.client.getPath()));
        buzzText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is "SEND_BUZZ/" followed by JSON of a group whose item is this
                // device's info and whose item list holds only the target peer.
                Gson gson = new Gson();
                ShareGroup group = new ShareGroup();
                ArrayList<TransferItem> list = new ArrayList<>();

                list.add(client);

                // The server connection is checked first, but the factories never set both. The
                // hosting side addresses the peer by name.
                if (clientConnection != null) {
                    group.setItem(clientConnection.createDeviceInfo());

                    group.setItems(list);

                    clientConnection.sendToClient(client.getName(), "SEND_BUZZ/" + gson.toJson(group));
                } else if (serverConnection != null) {
                    group.setItem(serverConnection.createDeviceInfo());
                    group.setItems(list);

                    // On the joined side the message goes to the host, and the target peer is
                    // named only inside the JSON list.
                    serverConnection.sendMessage("SEND_BUZZ/" + gson.toJson(group));
                }

                // Runs even when neither connection is set, so the buzz row always closes the
                // dialog.
                dismiss();
            }
        });

        kickText = (TextView) v.findViewById(R.id.txt_kick_out);
        // The kick-out row is shown only when the server-side connection exists.
        if (this.clientConnection != null) {
            kickText.setVisibility(View.VISIBLE);
            kickText.setText(String.format(this.getResources().getString(R.string.kick_client), this.client.getPath()));

            kickText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clientConnection != null) {
                        // Order matters: the peer is told it is closed while it is still
                        // registered, then removed, then the activity is told. The cast throws
                        // `ClassCastException` if the activity does not implement
                        // `OnClickKickedListener`.
                        clientConnection.sendToClient(client.getName(), "CLOSED_CONNECTION/");
                        clientConnection.removeClient(client.getName());
                        ((OnClientKickedListener)getActivity()).onClientKicked(client);
                    }
                    dismiss();
                }
            });
        }else {
            // `INVISIBLE` keeps the row's space in the layout, unlike `GONE`.
            kickText.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Implemented by the host activity, which this fragment casts to the interface when a client
     * is kicked.
     */
    public interface OnClientKickedListener {
        public void onClientKicked(TransferItem client);
    }
}
