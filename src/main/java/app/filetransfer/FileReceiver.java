package app.filetransfer;

/**
 * The receiving side of a file transfer; ChunkPacket is one DATA packet as PacketParser reads it.
 */
public class FileReceiver {
    public static class ChunkPacket {
        /**
         * The sender numbers chunks from 0, each covering CHUNK_SIZE bytes of the file.
         */
        public int chunkIndex;
        public byte[] data;
    }
}
