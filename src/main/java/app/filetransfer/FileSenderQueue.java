/*
 * Queues outgoing file transfers and sends them one at a time. sendFile or requeue stores a
 * message with delivery status -1 and appends it to the queue. A single FileSenderThread takes the
 * head of the queue, sends a file invite through the provider, then blocks on the shared lock
 * while sending is true. startFileSending creates the FileSender for that call, marks status 100
 * and holds a Wi-Fi lock. onFileSent, onFileSendingFailed or onSendingError record 200 or 404,
 * remove the message, clear sending and call processNextFile, whose notify wakes the worker for
 * the next entry.
 */
package app.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.database.DataHelper;
import app.database.Message;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class FileSenderQueue {

    private final ArrayList<Message>   queue;
    /**
     * Holds the transfers keyed by call id. An entry exists from startFileSending until the
     * matching completion or failure callback removes it.
     */
    private HashMap<String, FileSender> activeSenders;
    private SIPProvider provider;
    private FileSenderThread worker;
    private DataHelper callStore;
    /**
     * True while the worker waits for the current transfer to finish; it is cleared by the
     * completion callbacks and processNextFile. It is volatile because callback threads write it
     * and the worker thread reads it.
     */
    private volatile boolean sending  = false;
    private volatile boolean running  = false;
    /**
     * Guards queue and is the monitor the worker waits on. Each notify on it wakes the worker to
     * re-check the queue or the sending flag.
     */
    private Object lock;
    /**
     * Holds the call id of the transfer the worker last started; processNextFile resets it to an
     * empty string.
     */
    private String activeCallId = "";
    private WifiManager.WifiLock wifiLock;

    public FileSenderQueue(SIPProvider provider) {
        this.provider        = provider;
        this.lock            = new Object();
        this.queue           = new ArrayList<>();
        this.activeSenders   = new HashMap<>();
        this.callStore       = DataHelper.getInstance(provider.getService());
        // running is set before the worker starts so that its loop does not exit at once.
        this.running         = true;
        this.worker          = new FileSenderThread();
        this.worker.start();
        WifiManager manager = (WifiManager)provider.getService().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
    }

    /**
     * Removes only the first queued message whose callerId matches; an unknown id leaves the queue
     * unchanged.
     */
    private void removeFromQueue(String callID)
    {
        Message   queueMessageToRemove = null;
        Log.i("FileSenderQueue", "removeFromFileQueue: " + callID);
        synchronized (lock) {
            for (Message queueMessage : queue) {
                if (queueMessage.callerId.equals(callID)) {
                    queueMessageToRemove = queueMessage;
                    break;
                }
            }
            if(queueMessageToRemove != null) {
                queue.remove(queueMessageToRemove);
            }
        }
    }

    public void sendFile(String destination, String filePath)
    {
        Message msg      = new Message();
        msg.date         = System.currentTimeMillis();
        msg.number       = destination;
        // The "[file]:" prefix is 7 characters long, which is why the path is read back with
        // substring(7).
        msg.content      = "[file]:" + filePath;
        msg.type         = 0;

        // The concatenated value becomes the call id that later keys delivery-status updates,
        // activeSenders and removeFromQueue.
        msg.callerId = new StringBuilder(destination)
                .append(System.currentTimeMillis())
                .append(AppConfig.randomInt())
                .append(filePath.hashCode())
                .toString();
        msg.deliveryStatus = -1;

        // The message is stored before it is queued, so its -1 status exists in the store before
        // the worker can start on it.
        callStore.insertMessage(msg);
        synchronized (lock) {
            queue.add(msg);
        }
        Log.d("FileSenderQueue", "file added: " + msg.number + " " + msg.content.substring(7) + " " + msg.callerId);

        try
        {
            // Starts a fresh worker if none is alive. The notify below then wakes an idle worker
            // blocked in its 5-second wait.
            if(worker == null  ||  !worker.isAlive())
            {
                worker = new FileSenderThread();
                worker.start();
            }
            synchronized (lock)
            {
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a message back at the tail of the queue with status -1. Unlike sendFile, it keeps the
     * existing callerId and content.
     */
    public void requeue(Message message){
    	message.deliveryStatus = -1;
    	callStore.insertMessage(message);
        synchronized (lock) {
            queue.add(message);
        }
        Log.d("FileSenderQueue", "file added: " + message.number + " " + message.content.substring(7) + " " + message.callerId);

       try
        {
            if(worker == null || !worker.isAlive()) {
                worker = new FileSenderThread();
                worker.start();
            }
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getActiveCallId() {
        Log.d("FileSenderQueue", "activeCallID : " + activeCallId);
        return activeCallId;
    }

    /**
     * Stops and drops the active sender, and ends the provider's file transfer, only when a sender
     * is registered. The status update, dequeue and advance to the next file happen either way.
     */
    public void onFileSendingFailed(String messageOrigin, String callId)
    {
        Log.e("FileSenderQueue", "onFileSendingFailed : callID: " + callId);
        FileSender fileSender;
        try
        {
            fileSender = activeSenders.get(callId);
            if (fileSender != null)
            {
                fileSender.stop();
                activeSenders.remove(callId);
                provider.endFileTransfer(callId);
            }
            callStore.updateMessageDeliveryStatus(callId, (short) 404);
            removeFromQueue(callId);
            sending = false;
            processNextFile();
            // The service is told of the failure only after the queue has already moved on.
            provider.getService().onFileSendFailed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike onFileSendingFailed, this does not stop or remove an active FileSender or end the
     * provider transfer. It records 404, dequeues, passes the error content to the service and
     * advances.
     */
    public void onSendingError(int message, String origin, String content, String callId) {
        Log.e("FileSenderQueue", "onFileSendingFailedForErrorMessage : callID: " + callId + " reason: " + content);
        removeFromQueue(callId);
        sending = false;
        callStore.updateMessageDeliveryStatus(callId, (short) 404);
        provider.getService().onFileSendError(content);
        processNextFile();
    }


    public void onFileSent(String callId)
    {
        Log.d("FileSenderQueue", "onFileSent : callID: " + callId);
        FileSender fileSender;
        try
        {
            fileSender = activeSenders.get(callId);
            if(fileSender != null)
            {
                fileSender.stop();
                activeSenders.remove(callId);
            }

            // 200 marks a delivered file, against 404 on the failure paths and 100 while the
            // transfer runs.
            callStore.updateMessageDeliveryStatus(callId, (short) 200);
            removeFromQueue(callId);
            sending = false;
            processNextFile();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called by every completion path. Clearing sending and notifying lets the worker leave its
     * 1-second wait loop and pick the new queue head.
     */
    public void processNextFile()
    {
        Log.i("FileSenderQueue", "processNextFile : ");
        sending = false;
        activeCallId = "";
        try
        {
            synchronized (lock)
            {
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Releases the Wi-Fi lock taken in startFileSending once a transfer ends.
        if(wifiLock != null && wifiLock.isHeld()){
            wifiLock.release();
        }
    }

    public void startFileSending(int port, InetSocketAddress socketAddress, String filePath, String destination, String callId)
    {
        try
        {
            Log.i("FileSenderQueue", "startFileSending : callID: " + callId + " path: " + filePath);
            // A null address, or a sender already registered for this call id, makes the call do
            // nothing, so a repeated start for the same call does not create a second sender.
            if (socketAddress != null && activeSenders.get(callId) == null)
            {
                activeSenders.put(callId, new FileSender(filePath, port, socketAddress, new FileSender.Callback() {
                    @Override
                    public void onFailed() {
                        // A sender failure is routed to onFileSendingFailed with the destination
                        // as the origin, which tears down this call and moves the queue on.
                        onFileSendingFailed(destination, callId);
                    }
                }));
                FileSender sender = activeSenders.get(callId);
                // Socket binding and sending run on a separate thread, so this method returns at
                // once.
                new Thread(new SocketCreator(sender)).start();
                callStore.updateMessageDeliveryStatus(callId, (short) 100);
                try {
                    wifiLock.acquire();
                } catch (Exception e) {
                    Log.e("MobileDialer", "WifiLock: " , e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing running ends both wait loops at their next check. The interrupt wakes the worker
     * early, and because the InterruptedException is caught, the loop goes on to observe running.
     */
    public void stopThread()
    {
        Log.i("FileSenderQueue", "stopThread");
        running = false;
        worker.interrupt();
    }


	public void updateStatus(String callId, int status) {
		callStore.updateMessageDeliveryStatus(callId, (short)status);
		
	}

    class FileSenderThread extends Thread
    {
        public void run() {
            Message nextFile;
            while (running) {
                synchronized (lock) {
                    // The 5-second timeout makes the worker re-check running even when no notify
                    // arrives.
                    while (queue.size() == 0 && running) {
                        try {
                            lock.wait(5000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Peeks without removing, so the same message stays at the head until a
                    // callback removes it.
                    nextFile = queue.size() > 0 ? queue.get(0) : null;
                }
                if (nextFile != null) {
                    sending       = true;
                    activeCallId  = nextFile.callerId;
                    Log.d("FileSenderQueue", "Sending invite message to: " + nextFile.number + " " + nextFile.content.substring(7) + " " + nextFile.callerId);
                    // substring(7) strips the "[file]:" prefix to recover the path, from which
                    // FileSdpDescriptor builds the offer.
                    provider.sendFileInvite(new ByteArray(nextFile.number),
                            new FileSdpDescriptor(nextFile.content.substring(7)),
                            nextFile.callerId
                            );
                    synchronized (lock) {
                        // Waits in 1-second slices until a callback clears sending or the queue is
                        // stopped, then goes back to check the queue head.
                        while (sending && running) {
                            try {
                                lock.wait(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
