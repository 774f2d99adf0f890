/*
 * Describes a file offered for transfer, built either from a local path or from a received SDP
 * message. The path constructor reads the file's name, size, modification time and MIME type, and
 * computes its MD5 as lowercase hex. The SDP constructor instead cuts name, type, size, hash,
 * disposition, chunk size and the zipped flag out of attribute lines. The getters expose whichever
 * fields the chosen constructor filled, and fields it does not touch keep their defaults.
 */
package app.filetransfer;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class FileSdpDescriptor
{
    public class FileDates {
        public  Date lastModified;
    }

    private String fileName        = null;
    /**
     * Size is kept as a decimal string of the byte count, both when read from disk and when copied
     * from the SDP text.
     */
    private String fileSize        = null;
    private String mimeType        = null;
    private String hashKey         = null;
    private FileDates dates;
    /**
     * disposition, zipped and chunkSize are filled only by the SDP constructor, and filePath only
     * by the path constructor.
     */
    private String disposition   =  null;
    private boolean zipped       =  false;
    private int  chunkSize       =   0;
    private String filePath       = null;

    public FileDates getDates() {
        return dates;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getHashKey() {
        return hashKey;
    }

    public boolean isZipped() {
        return zipped;
    }

    /**
     * A null path or a path to a missing file leaves every field at its default, so getDates()
     * returns null and toString() prints nulls.
     */
    public FileSdpDescriptor( String path) {
        if(path != null) {
            File file = new File(path);
            if (file.exists()) {
                this.filePath = path;
                this.fileName = file.getName();
                // Starts from the generic binary type so that a thrown lookup still leaves a
                // usable value.
                String mimetype = "application/octet-stream";
                try {
                    URL mUrl = file.toURI().toURL();
                    String fileUrl = mUrl.toString();
                    Log.i("FileSDPDescriptor", "fileURL: "+fileUrl);
                    // The extension is taken from the file URL, e.g. a URL ending in report.pdf
                    // gives "pdf". MimeTypeMap returns null for extensions it does not know, and
                    // the check below turns that back into application/octet-stream.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
                    Log.i("FileSDPDescriptor", "fileExtension: "+ext);
                    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                Log.d("FileSDPDescriptor", "mimeType: " + mimetype);
                if(mimetype == null  ||  mimetype.length() == 0){
                    mimetype = "application/octet-stream";
                }
                Log.d("FileSDPDescriptor", "mimeType: " + mimetype);
                this.mimeType = mimetype;
                fileSize = String.valueOf(file.length());
                dates = new FileDates();
                dates.lastModified = new Date(file.lastModified());
                // Hex digits are appended only after the whole digest is computed, so if reading
                // fails hashKey ends up as an empty string.
                StringBuffer hexString = new StringBuffer("");
                try (FileInputStream fis = new FileInputStream(path)) {
                    MessageDigest md = MessageDigest.getInstance("MD5");

                    // The file is fed to the digest in 1024-byte reads. nread bounds each update
                    // so that stale bytes left in the buffer by an earlier, longer read are not
                    // hashed.
                    byte[] dataBytes = new byte[1024];
                    int nread = 0;
                    while ((nread = fis.read(dataBytes)) != -1) {
                        md.update(dataBytes, 0, nread);
                    }
                    byte[] mdbytes = md.digest();

                    //convert the byte to hex format
                    for (int i = 0; i < mdbytes.length; i++) {
                        // Adding 0x100 forces three hex digits, and substring(1) drops the leading
                        // 1 to give a zero-padded pair: byte 0x0A becomes 266, then "10a", then
                        // "0a".
                        String hex = Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1);
                        hexString.append(hex);
                    }

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A null filePath after construction marks that the file could not be read,
                    // even though the other fields are set.
                    this.filePath = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.filePath = null;
                }
                hashKey = hexString.toString();
            }
        }
    }

    @Override
    public String toString() {
        // Creation and last-read dates are always printed as null, since only the modification
        // time is stored.
        StringBuilder sb = new StringBuilder("File Name : ");
        sb.append(this.fileName).append("\n")
            .append("File Type : ").append(mimeType).append("\n")
            .append("File Size : ").append(fileSize).append("\n")
            .append("File hashKey : ").append(hashKey).append("\n")
            .append("File Disposition : ").append(disposition).append("\n")
            .append("File Chunk Size : ").append(chunkSize).append("\n")
            .append("File is zipped : ").append(zipped).append("\n")
            .append("File date Creation : ").append((Object) null).append("\n")
            .append("File date Modified : ").append(dates == null ? null : dates.lastModified).append("\n")
            .append("File date last Read : ").append((Object) null).append("\n");
        return sb.toString();
    }

    public FileSdpDescriptor(ByteArray sdpMessage)
    {
        ByteArray tempStr = new ByteArray();
        ByteArray remainingBuffer = new ByteArray();
        // Reads the a=file-selector attribute up to the carriage return into tempStr; the name,
        // type, size and hash are all cut from that one line.
        sdpMessage.getStrValueUptoSlashR("a=file-selector:", tempStr, 150);
        String temp = tempStr.toString();
        // The offsets assume one delimiter character on each side of the name. For name:"a.txt"
        // type:..., "name:" sits at 0, so the start is 6; "type:" sits at 13, so the end is 11,
        // yielding a.txt.
        this.fileName = temp.substring(temp.indexOf("name:") + 6, temp.indexOf("type:") - 2);
        // The type runs from after "type:" up to the space before "size:", and the size likewise
        // runs up to the space before "hash:".
        this.mimeType = temp.substring(temp.indexOf("type:") + 5,
                temp.indexOf("size:") - 1);
        this.fileSize = temp.substring(temp.indexOf("size:") + 5,
                temp.indexOf("hash:") - 1);
        // The hash is searched for within the selector line rather than the whole message.
        tempStr.getStrValueUptoSlashR("hash:md5:", remainingBuffer, 150);
        hashKey = remainingBuffer.toString();
        remainingBuffer.reset();
        sdpMessage.getStrValueUptoSlashR("a=file-disposition:", remainingBuffer, 150);
        this.disposition = remainingBuffer.toString();
        remainingBuffer.reset();
        sdpMessage.getStrValueUptoSlashR("a=chunk-size:", remainingBuffer, 150);
        String chunk = remainingBuffer.toString();
        // Every non-digit is stripped before parsing, so "1024 " gives 1024. A value with no
        // digits makes Integer.parseInt throw NumberFormatException.
        String digits = chunk.replaceAll("\\D", "");
        this.chunkSize = Integer.parseInt(digits);
        remainingBuffer.reset();
        sdpMessage.getStrValueUptoSlashR("a=zipped:", remainingBuffer, 150);
        String zip = remainingBuffer.toString();
        // Only the exact text "true" sets the flag; any other value, including "TRUE", leaves it
        // false.
        this.zipped = zip.equals("true");
    }
}
