/*
 * Decodes the packets PacketEncoder builds. getPayloadType and getPayloadLength read the
 * three-byte header. The parse methods take the declared length and the packet bytes with that
 * header still in front, so reading starts at offset 3. Each parse is bounded by the declared
 * length or the array length, and sequence ids are sized as two or four bytes either from the
 * declared length or from the top bit of the first id byte.
 */
package app.filetransfer;

import android.util.Log;

public class PacketParser {


    /**
     * Walks the type-length-value fields after the header and returns the last sequence id and
     * data seen. A packet with no data field yields a chunk with null data, and one with no usable
     * id field leaves chunkIndex at 0.
     */
    public static FileReceiver.ChunkPacket parseData(int payloadLength, byte[] payload){
        int optionalPayloadLength, offset;
        int optionalPayloadType = 0x0;
        int sequenceID = 0;
        byte[] data = null;
        Log.d("PacketTrace", "*******************Parsing DATA Packet********************");

        int limit = Math.min(payloadLength, payload.length);
        // offset + 2 < limit ensures the whole three-byte field header fits before it is read.
        for(offset = 3; offset + 2 < limit;){
            optionalPayloadType = payload[offset] & 0xff;
            optionalPayloadLength = (payload[++offset] & 0xff) << 8 | (payload[++offset] & 0xff);
            offset++;
            // A field claiming more bytes than remain ends parsing rather than reading past the
            // limit.
            if (optionalPayloadLength > limit - offset) {
                break;
            }

            switch (optionalPayloadType){
                case 1:
                    if (optionalPayloadLength == 2) {
                        sequenceID = (payload[offset] & 0xff) << 8;
                        ++offset;
                        sequenceID |= payload[offset] & 0xff;
                        ++offset;
                    } else if (optionalPayloadLength == 4) {
                        sequenceID = readSequenceId(true, payload, offset);
                        offset += 4;
                    } else {
                        offset += optionalPayloadLength;
                    }
                    Log.d("PacketTrace", "Data packet sequence ID : " + sequenceID);
                    break;
                case 2:
                    data = new byte[optionalPayloadLength];
                    System.arraycopy(payload, offset, data, 0, optionalPayloadLength);
                    offset += optionalPayloadLength;
                    Log.d("PacketTrace", "Data packet  Data length : " + optionalPayloadLength);
                    break;
                case 3:
                    // The MD5 text is only logged; it is not stored in the returned chunk.
                    String md5 = new String(payload, offset, optionalPayloadLength);
                    Log.d("PacketTrace", "Data packet  MD5 String : " + md5);
                    offset += optionalPayloadLength;
                    break;
                // Unknown field types are skipped by their declared length, so the fields after
                // them are still found.
                default:
                    offset += optionalPayloadLength;
                    break;
            }
        }
        FileReceiver.ChunkPacket chunk = new FileReceiver.ChunkPacket();
        chunk.chunkIndex = sequenceID;
        chunk.data = data;
        return chunk;
    }


    /**
     * The id width is the declared length minus the 3-byte header. A width other than 2 or 4, or
     * an array too short for it, returns 0.
     */
    public static int parseConfirmation(int payloadLength, byte[] payload){
        int sequenceID = 0;
        int sequenceIDLength = payloadLength - 3;
        if (sequenceIDLength == 2 && payload.length >= 5) {
            sequenceID = (payload[3] & 0xff) << 8;
            sequenceID |= payload[4] & 0xff;
        } else if (sequenceIDLength == 4 && payload.length >= 7) {
            sequenceID = readSequenceId(true, payload,3 );
        }
        Log.d("PacketTrace37", "**************Parsing CONFIRMATION Packet****************");
        Log.d("PacketTrace37","Confirmation packet sequenceId length :" + sequenceIDLength + "\n" + "Confirmation packet sequenceId :" + sequenceID);
        return sequenceID;
    }


    /**
     * Uses the same decoding as parseConfirmation, for type 6 packets.
     */
    public static int parseAckConfirmation(int payloadLength, byte[] payload){
        int sequenceID = 0;
        int sequenceIDLength = payloadLength - 3;
        if (sequenceIDLength == 2 && payload.length >= 5) {
            sequenceID = (payload[3] & 0xff) << 8;
            sequenceID |= payload[4] & 0xff;
        } else if (sequenceIDLength == 4 && payload.length >= 7) {
            sequenceID = readSequenceId(true, payload,3 );
        }
        Log.d("PacketTrace37", "*************Parsing ACK_CONFIRMATION Packet**************");
        Log.d("PacketTrace37","Ack Confirmation packet sequenceId length :" + sequenceIDLength + "\n" + "Ack Confirmation packet sequenceId :" + sequenceID);
        return sequenceID;
    }


    /**
     * Works in two passes. The first counts ids, taking four bytes when the top bit of an id's
     * first byte is set and two otherwise, and drops a truncated trailing id. The second decodes
     * that many ids. Bytes 00 01 80 00 9C 40 after the header give ids 1 and 40000.
     */
    public static int[] parseAckData(int payloadLength, byte[] payload){
        int offset = 3;
        int ackPacketLength = 0;
        int limit = Math.min(payloadLength, payload.length);
        for(offset = 3; offset < limit;) {
            int idLength;
            if(((payload[offset] >>> 7) & 0x01) == 1){
                idLength = 4;
            }else{
                idLength = 2;
            }
            if (idLength > limit - offset) {
                break;
            }
            offset += idLength;
            ackPacketLength++;
        }
        int[] sequenceID = new int[ackPacketLength];
        Log.d("PacketTrace", "******************Parsing ACK_DATA Packet******************");
        Log.d("PacketTrace", "Number of ack data sequenceId received " + ackPacketLength);
        for(int i = 0, ackSequenceIdOffset = 3; i < ackPacketLength; i++) {
            if(((payload[ackSequenceIdOffset] >>> 7) & 0x01) == 1){
                sequenceID[i] = readSequenceId(true, payload, ackSequenceIdOffset);
                ackSequenceIdOffset += 4;
            }else{
                sequenceID[i] = (payload[ackSequenceIdOffset++] & 0xff) << 8 | (payload[ackSequenceIdOffset++] & 0xff);
            }
            Log.d("PacketTrace", "Received Ack data sequenceID " +sequenceID[i]);
        }
        return sequenceID;
    }

    /**
     * Decodes the id the same way as parseConfirmation but only logs it; nothing is returned.
     */
    public static void parseAsk(int payloadLength, byte[] payload){
        int sequenceID = 0;
        int sequenceIDLength = payloadLength - 3;
        if (sequenceIDLength == 2 && payload.length >= 5) {
            sequenceID = (payload[3] & 0xff) << 8;
            sequenceID |= payload[4] & 0xff;
        } else if (sequenceIDLength == 4 && payload.length >= 7) {
            sequenceID = readSequenceId(true, payload,3 );
        }
        Log.d("PacketTrace37", "*****************Parsing ASK Packet*******************");
        Log.d("PacketTrace37","Received Ask packet sequenceId length :" + sequenceIDLength + "\n" + "Ask packet sequenceId :" + sequenceID);
    }

    /**
     * With encoded set, the marker bit is masked off, so 0x80 0x00 0x9C 0x40 gives 40000. Each
     * caller in this class passes true.
     */
    private static int readSequenceId(boolean encoded, byte[] payload, int offset){
        int id = 0;
        if (encoded){
            id =    (payload[offset  ] & 0x7F) << 8;
            id = ((((id | (payload[++offset] & 0xFF)) << 8)
            |     (payload[++offset] & 0xFF)) << 8)
            |     (payload[++offset] & 0xFF);
        }else{
            id =    (payload[offset  ] & 0xFF) << 8;
            id = ((((id | (payload[++offset] & 0xFF)) << 8)
            |     (payload[++offset] & 0xFF)) << 8)
            |     (payload[++offset] & 0xFF);
        }
        return id;
    }

    /**
     * Bytes 1 and 2 of the header hold the big-endian length, e.g. 0x00 0x6F gives 111. The array
     * needs at least three bytes.
     */
    public static int getPayloadLength(byte[] packetHeader) {
        int dataLen = ((packetHeader[1]   & 0xFF) << 8) | (packetHeader[2]   & 0xFF);
        Log.d("PacketTrace", "Payload Length : " + dataLen);
        return dataLen;
    }

    /**
     * Returns -101 for an empty header or a type outside 1 to 6, and otherwise the type itself;
     * the type name is used only for logging.
     */
    public static int  getPayloadType(byte[] packetHeader) {
        if(packetHeader.length == 0){
            return -101;
        }
        int type     =  packetHeader[0] & 0xFF;
        boolean  typeValid =
                ((type == 1)
                        || (type == 2)
                        || (type == 3)
                        || (type == 4)
                        || (type == 5)
                        || type == 6);
        if(!typeValid) {
            Log.d("PacketTrace", "Payload type not valid");
            return -101;
        }
        String typeString = null;
        switch (type) {
            case 1: typeString = "PAYLOAD_TYPE_DATA"; break;
            case 2: typeString = "PAYLOAD_TYPE_ACK_DATA"; break;
            case 3: typeString = "PAYLOAD_TYPE_ASK"; break;
            case 4: typeString = "PAYLOAD_TYPE_ECHO"; break;
            case 5: typeString = "PAYLOAD_TYPE_CONFIRMATION"; break;
            case 6: typeString = "PAYLOAD_TYPE_ACK_CONFIRMAIION"; break;
        }
        Log.d("PacketTrace", "Payload type :"+typeString);
        return type;
    }
}
