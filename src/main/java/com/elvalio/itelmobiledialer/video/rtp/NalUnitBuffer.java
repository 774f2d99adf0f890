/*
 * Holds up to a fixed number of NAL units with their RTP sequence numbers and keeps them sorted by
 * sequence number as they arrive, so packets received out of order come back in order. Callers add
 * units, may check isContiguous for gaps and set the completion flag. They read the ordered units
 * with getUnits and call reset to reuse the same storage.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

public class NalUnitBuffer {

    private NalUnit[] units;
    private int[] seqNumbers;

    private int capacity = -1;
    private boolean complete = false;
    private int count = 0;

    public NalUnitBuffer(int capacity) {
        this.capacity = capacity;
        units = new NalUnit[capacity];
        seqNumbers = new int[capacity];
    }

    public NalUnit[] getUnits() {
        // Only the first count slots are copied, so the result is sorted and sized to the stored
        // units.
        NalUnit[] realUnits = new NalUnit[count];
        System.arraycopy(units, 0, realUnits, 0, count);
        return realUnits;
    }

    public void add(NalUnit nal, int seqNumber) {
        // Once capacity is reached, further units are dropped without any signal to the caller.
        if (count >= units.length) {
            return;
        }
        units[count] = nal;
        seqNumbers[count] = seqNumber;
        count++;

        //insertion sort on add
        int i = count - 1;
        // The new unit moves left past each larger sequence number, e.g. 5,7 then adding 6 gives
        // one swap and 5,6,7. Equal numbers stop the loop, so duplicates are kept.
        while (i > 0 && seqNumbers[i - 1] > seqNumbers[i]) {
            // swap the elements
            NalUnit tempNal = units[i - 1];
            units[i - 1] = units[i];
            units[i] = tempNal;

            seqNumbers[i - 1] = seqNumbers[i - 1] ^ seqNumbers[i];
            seqNumbers[i] = seqNumbers[i - 1] ^ seqNumbers[i];
            seqNumbers[i - 1] = seqNumbers[i - 1] ^ seqNumbers[i];
            i--;
        }
    }

    public boolean isContiguous() {
        for (int i = 1; i < count; i++) {
            // For example, 5,6,8 fails at 8.
            if (seqNumbers[i] != seqNumbers[i - 1] + 1)
                return false;
        }
        return true;
    }

    public boolean isComplete() {
        return complete;
    }

    public void markComplete() {
        complete = true;
    }

    public void reset()
    {
        count = 0;
        complete = false;
    }
}
