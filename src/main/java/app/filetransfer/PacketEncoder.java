/*
 * Builds the binary packets of the transfer protocol. Each packet starts with a type byte and a
 * two-byte big-endian length that counts those three header bytes, followed by a payload. Data
 * packets carry type-length-value fields built by buildPacket, while the others carry raw sequence
 * ids. Ids up to Short.MAX_VALUE take two bytes, and larger ones take four bytes from
 * encodeSequenceId with the top bit set, which is how PacketParser tells the two widths apart.
 */
package app.filetransfer;

import android.util.Log;

import java.nio.ByteBuffer;

public class PacketEncoder {

    /**
     * The size counts the outer header (3), the id field (3 + 2 or 4), the data field (3 +
     * dataLength) and, for id 0 only, an MD5 field. Id 5 with 100 data bytes gives 2 + 6 + 100 + 3
     * = 111.
     */
    public static byte[] buildDataPacket(int sequenceID, int dataLength, String md5, byte[] data){
        int payloadLength = 0;
        int sequenceIDLength = sequenceID <= Short.MAX_VALUE ? 2 : 4;
        payloadLength += sequenceIDLength + 6;
        payloadLength += dataLength + 3;
        // Only the first chunk, id 0, carries the MD5 string.
        if (sequenceID == 0) {
            payloadLength += md5.getBytes().length + 3;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate((short) payloadLength);
        byteBuffer.put((byte) 1);
        byteBuffer.putShort((short) payloadLength);
        if (sequenceIDLength == 2) {
            short shortSequenceID = (short) sequenceID;
            byte[] sequenceIDBytes = new byte[2];
            // The id is written big-endian: id 300 becomes bytes 0x01, 0x2C.
            sequenceIDBytes[1] = (byte) (shortSequenceID & 0xFF);
            sequenceIDBytes[0] = (byte) (shortSequenceID >>> 8 & 0xFF);
            byteBuffer.put(buildPacket(
                    (short) 1,
                    (short) sequenceIDLength,
                    sequenceIDBytes));
        } else if (sequenceIDLength == 4) {
            byteBuffer.put(buildPacket(
                    (short) 1,
                    (short) sequenceIDLength,
                    encodeSequenceId(sequenceID)));
        }
        // The data field is type 2 and follows the id field of type 1; the MD5 field after it is
        // type 3.
        byteBuffer.put(buildPacket((short) 2, (short) dataLength, data));
        if (sequenceID == 0) {
            byteBuffer.put(buildPacket(
                    (short) 3,
                    (short) 32, md5.getBytes()));
        }
        return byteBuffer.array();
    }

    /**
     * Confirmation packets are type 5 with just an id after the header: 5 bytes in total for a
     * two-byte id, 7 for a four-byte one.
     */
    public static byte[] buildConfirmation(int sequenceID){
        int payloadLength = 0;
        int sequenceIDLength = sequenceID <= Short.MAX_VALUE ? 2 : 4;
        payloadLength = sequenceIDLength == 2 ? 5 : 7;
        ByteBuffer byteBuffer = ByteBuffer.allocate(payloadLength);
        byteBuffer.put((byte) 5);
        byteBuffer.putShort((short)payloadLength);
        if(sequenceIDLength == 2){
            byteBuffer.putShort((short) sequenceID);
        }else if(sequenceIDLength == 4){
            byteBuffer.put(encodeSequenceId(sequenceID));
        }
        Log.d("PacketTrace37", "****************Creating CONFIRMATION Packet****************");
        Log.d("PacketTrace37", "CONFIRMATION Packet sequence Id :" + sequenceID);
        return byteBuffer.array();
    }

    /**
     * Uses the same layout as buildConfirmation, but with type 6.
     */
    public static byte[] buildAckConfirmation(int sequenceID){
        int payloadLength = 0;
        int sequenceIDLength = sequenceID <= Short.MAX_VALUE ? 2 : 4;
        payloadLength = sequenceIDLength == 2 ? 5 : 7;
        ByteBuffer byteBuffer = ByteBuffer.allocate(payloadLength);
        byteBuffer.put((byte) 6);
        byteBuffer.putShort((short)payloadLength);
        if(sequenceIDLength == 2){
            byteBuffer.putShort((short) sequenceID);
        }else if(sequenceIDLength == 4){
            byteBuffer.put(encodeSequenceId(sequenceID));
        }
        Log.d("PacketTrace37", "****************Creating ACK_CONFIRMATION Packet****************");
        Log.d("PacketTrace37", "ACK_CONFIRMATION Packet sequence Id :" + sequenceID);
        return byteBuffer.array();
    }

    /**
     * Builds a type 2 packet listing the first length ids back to back, with no per-id headers.
     * The size is 3 plus 2 or 4 per id, so {1, 40000} gives 3 + 2 + 4 = 9.
     */
    public static byte[] buildAckData(int[] sequenceID, int length){
        int payloadLength = 0;
        Log.d("PacketTrace", "****************Creating ACK_DATA Packet****************");
        for(int i = 0; i < length; i++){
            if(sequenceID[i] > Short.MAX_VALUE){
                payloadLength += 4;
            }else{
                payloadLength += 2;
            }
            payloadLength = (short) payloadLength;
        }
        Log.d("PacketTrace", "Calculated ack data length "  + payloadLength);
        payloadLength += 3;
        payloadLength = (short) payloadLength;
        ByteBuffer byteBuffer = ByteBuffer.allocate(payloadLength);
        byteBuffer.put((byte) 2);
        byteBuffer.putShort((short)payloadLength);
        for(int i = 0; i < length; i++){
            if(sequenceID[i] > Short.MAX_VALUE){
                byteBuffer.put(encodeSequenceId(sequenceID[i]));
            }else{
                byteBuffer.putShort((short) sequenceID[i]);
            }
            Log.d("PacketTrace", "Sequenece Id :" +sequenceID[i] +" length: " + byteBuffer.array().length);
        }
        return byteBuffer.array();
    }


    /**
     * Wraps payload in a field header holding the type and a big-endian length. payload must hold
     * at least payloadLength bytes, or arraycopy throws IndexOutOfBoundsException.
     */
    public static byte[] buildPacket(short type, short payloadLength, byte[] payload){
        int headerLength = 3 + payloadLength;
        byte[] header = new byte[headerLength];
        header[0] = (byte)(type & 0xFF);
        header[1] = (byte)((payloadLength >> 8) & 0xFF);
        header[2] = (byte)(payloadLength & 0xFF);
        System.arraycopy(payload, 0, header, 3, payloadLength);
        return header;
    }

    /**
     * Writes the id big-endian in four bytes and sets the top bit of the first byte as the
     * four-byte marker: 40000 (0x9C40) becomes 0x80 0x00 0x9C 0x40.
     */
    public static byte[] encodeSequenceId(int sequenceID){
        byte[] encodedSequenceIdByteArry = new byte[4];
        int temp = sequenceID;
        encodedSequenceIdByteArry[3] = (byte)(temp & 0xFF);
        temp >>>= 8;
        encodedSequenceIdByteArry[2] = (byte)(temp & 0xFF);
        temp >>>= 8;
        encodedSequenceIdByteArry[1] = (byte)(temp & 0xFF);
        temp >>>= 8;
        encodedSequenceIdByteArry[0] = (byte)((temp & 0xFF) | 0x80);
        return encodedSequenceIdByteArry;
    }

}
