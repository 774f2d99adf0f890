package app.filetransfer;

import static com.elvalio.itelmobiledialer.StandIns.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.database.DataHelper;
import standin.FilePeer;
import standin.SwitchServer;

/**
 * Each test logs in as the first account against a switch server and sends files to PEER.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private static final String PEER = "8801711000002";
    private Application app;
    private SwitchServer server;
    private FilePeer peer;
    private File inbox;
    private ServiceController<DialerService> service;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.startSwitch(app, StandIns.copyAccounts(), 1000);
        StandIns.login(app, "8801711000001", "secret1");
        service = Robolectric.buildService(DialerService.class).create();
        // Registration must finish before any file is queued.
        await(() -> SIPProvider.registered);
        inbox = Files.createTempDirectory("inbox").toFile();
    }

    @After
    public void stop() {
        service.destroy();
        // Only some tests create a peer.
        if (peer != null) {
            peer.close();
        }
        server.close();
        DataHelper.getInstance(app).closeDatabase();
    }

    private File file(int size) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        byte[] content = new byte[size];
        // Seeding with the size makes the content repeatable for each size.
        new Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        return file;
    }

    private int status(String number) {
        Cursor c = DataHelper.getInstance(app).getMessages(number, 10);
        // Reads the delivery status of the last message, or 0 when there is none.
        return c.moveToLast() ? c.getInt(c.getColumnIndex("deliverystatus")) : 0;
    }

    @Test
    public void smallAndMultiChunkFilesArriveWholeAfterAMissingFile() throws Exception {
        peer = new FilePeer(server.getPort(), PEER, "secret2", inbox, false);
        // The missing file is queued first. Its refusal toast is checked after both later
        // transfers, so the queue continues past a refusal.
        SIPProvider.getInstance().getFileSenderQueue().sendFile(PEER, new File(inbox, "missing.jpg").getPath());
        // The extra 17 bytes leave a partial last chunk.
        for (File sent : new File[]{file(100), file(5 * FileSender.CHUNK_SIZE + 17)}) {
            SIPProvider.getInstance().getFileSenderQueue().sendFile(PEER, sent.getPath());
            FileSdpDescriptor offered = new FileSdpDescriptor(new ByteArray(server.invites.poll(5, TimeUnit.SECONDS)));
            FileSdpDescriptor local = new FileSdpDescriptor(sent.getPath());
            assertEquals(local.getFileName(), offered.getFileName());
            assertEquals("image/jpeg", offered.getMimeType());
            assertEquals(local.getFileSize(), offered.getFileSize());
            assertEquals(local.getHashKey(), offered.getHashKey());
            assertTrue(offered.toString().startsWith("File Name : " + local.getFileName() + "\n"));

            File received = new File(inbox, sent.getName());
            // Status 200 marks the message as delivered.
            await(() -> received.exists() && status(PEER) == 200);
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
        }
        assertEquals("The file was refused: File not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentPeerEndsInFailure() throws Exception {
        peer = new FilePeer(server.getPort(), PEER, "secret2", inbox, true);
        Thread.sleep(200);
        SIPProvider.getInstance().getFileSenderQueue().sendFile(PEER, file(100).getPath());
        await(() -> status(PEER) == 404 && app.getString(com.elvalio.itelmobiledialer.R.string.file_send_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedInviteEndsInError() throws Exception {
        // An unknown number is refused with status 404 and a "User not available" toast.
        SIPProvider.getInstance().getFileSenderQueue().sendFile("8801711000099", file(100).getPath());
        await(() -> status("8801711000099") == 404
                && "The file was refused: User not available".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void packetBuildersAndParsersAgree() {
        byte[] data = {1, 2, 3, 4, 5};
        // 40000 is above the signed 16-bit range, so indices past it must round-trip.
        for (int id : new int[]{0, 7, 40000}) {
            byte[] packet = PacketEncoder.buildDataPacket(id, data.length, "0123456789abcdef0123456789abcdef", data);
            assertEquals(1, PacketParser.getPayloadType(packet));
            // The reported payload length equals the whole packet length.
            assertEquals(packet.length, PacketParser.getPayloadLength(packet));
            FileReceiver.ChunkPacket chunk = PacketParser.parseData(packet.length, packet);
            assertEquals(id, chunk.chunkIndex);
            assertArrayEquals(data, chunk.data);
        }
        byte[] ack = PacketEncoder.buildAckData(new int[]{1, 40000, 7}, 3);
        assertArrayEquals(new int[]{1, 40000, 7}, PacketParser.parseAckData(PacketParser.getPayloadLength(ack), ack));
        byte[] confirm = PacketEncoder.buildConfirmation(3);
        assertEquals(5, PacketParser.getPayloadType(confirm));
        assertEquals(3, PacketParser.parseConfirmation(PacketParser.getPayloadLength(confirm), confirm));
        // 70000 needs more than 16 bits.
        byte[] ackConfirm = PacketEncoder.buildAckConfirmation(70000);
        assertEquals(70000, PacketParser.parseAckConfirmation(PacketParser.getPayloadLength(ackConfirm), ackConfirm));

        byte[] whole = PacketEncoder.buildDataPacket(9, 100, "", new byte[100]);
        byte[] cut = Arrays.copyOf(whole, 20);
        // A cut packet still gives the chunk index but null data.
        FileReceiver.ChunkPacket partial = PacketParser.parseData(whole.length, cut);
        assertEquals(9, partial.chunkIndex);
        assertNull(partial.data);
        // An ack cut to 6 bytes yields only the first index.
        assertArrayEquals(new int[]{1}, PacketParser.parseAckData(ack.length, Arrays.copyOf(ack, 6)));
        // An unknown type byte reports -101.
        assertEquals(-101, PacketParser.getPayloadType(new byte[]{9, 0, 3}));
    }
}
