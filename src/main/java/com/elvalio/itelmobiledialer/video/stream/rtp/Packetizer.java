/*
 * Base class for packetizers that drain a frame queue into an RtpSocket, sharing the socket's
 * buffer so that subclasses write payloads after the header. stop saves the start time for a later
 * resume, ends the loop and closes the socket.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import com.elvalio.itelmobiledialer.util.TimestampStore;
import com.elvalio.itelmobiledialer.video.encoding.H264Frame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public abstract class Packetizer implements Runnable {

    protected RtpSocket socket;
    protected byte[] buffer;
    protected BlockingQueue<H264Frame> frameQueue;
    protected boolean running;

    protected long timestamp;


    public Packetizer(BlockingQueue<H264Frame> bq) throws SocketException {
        this.socket = new RtpSocket();
        this.frameQueue = bq;
        this.buffer = socket.getBuffer();
    }

    public void stop() {
        TimestampStore.savedTimestamp = this.timestamp;
        running = false;
        socket.close();
    }


}
