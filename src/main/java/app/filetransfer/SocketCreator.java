/*
 * Opens the UDP socket for one FileSender, then starts its opener and send threads. It tries ports
 * upward from a randomized start until a DatagramSocket binds, and sets a one-second receive
 * timeout. Only then does it start SocketOpener and the SendLoop, keeping the SendLoop thread in
 * sender.sendThread.
 */
package app.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.AppConfig;

import java.net.DatagramSocket;

class SocketCreator implements Runnable {
	final FileSender sender;

    SocketCreator(FileSender sender) {
        this.sender = sender;
    }

    public void run() {
        try {
            Log.d("FileSender", "Creating and connecting socket");
            sender.socket = null;
            // The start port is 30000 plus randomInt() % 1000, and each failed bind moves one port
            // higher.
            int port = (AppConfig.randomInt() % 1000 + 30000);
            for (int portInc = 0; sender.socket == null; ++portInc) {
                try {
                    sender.socket = new DatagramSocket(port + portInc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("FileSender", "Socket Created at : " + sender.socket.getLocalSocketAddress().toString());
            // With this timeout, a blocking receive on the socket throws SocketTimeoutException
            // after one second instead of waiting indefinitely.
            sender.socket.setSoTimeout(1000);
            Thread socketOpener = new Thread(sender.new SocketOpener(sender.file));
            socketOpener.start();
            sender.sendThread = new Thread(sender.new SendLoop(null));
            sender.sendThread.start();
        } catch (Exception e) {
            Log.e("FileSender", "Socket exeption inside start sending function");
            e.printStackTrace();
        }

    }

}
