/*
 * Collects a frame's type, payload, stream id and sequence number through chained setters, each of
 * which returns the same instance. New instances come only from create() or the from... factories.
 */
package de.priritor.ems;

import de.priritor.utils.Charsets;

public class FramePrototype {
    static FramePrototype fromType(final int type) {
        return FramePrototype.create().setType(type);
    }

    static FramePrototype fromData(final byte[] data) {
        return FramePrototype.create().setData(data);
    }

    /**
     * Builds a new prototype and leaves the receiver unchanged; fromStreamId and fromSeqNo do the
     * same.
     */
    FramePrototype fromStringData(final String data) {
        return FramePrototype.create().setStringData(data);
    }

    FramePrototype fromStreamId(final int streamId) {
        return FramePrototype.create().setStreamId(streamId);
    }

    FramePrototype fromSeqNo(final int seqNo) {
        return FramePrototype.create().setSeqNo(seqNo);
    }

    FramePrototype setType(final int type) {
        this.type = type;
        return this;
    }

    FramePrototype setData(final byte[] data) {
        // Copies the array so later changes by the caller do not reach the prototype; getData
        // returns the stored array itself.
        this.data = data.clone();
        return this;
    }

    FramePrototype setStringData(final String data) {
        // Stores the text as UTF-8 bytes.
        this.data = data.getBytes(Charsets.UTF_8);
        return this;
    }

    FramePrototype setStreamId(final int streamId) {
        this.streamId = streamId;
        return this;
    }

    FramePrototype setSeqNo(final int seqNo) {
        this.seqNo = seqNo;
        return this;
    }

    /**
     * Fields that are never set stay 0, and data stays null.
     */
    private int type;
    private byte[] data;
    private int streamId;
    private int seqNo;

    private FramePrototype() {
    }

    public static FramePrototype create() {
        return new FramePrototype();
    }

    public int getType() {
        return this.type;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getStreamId() {
        return this.streamId;
    }

    public int getSeqNo() {
        return this.seqNo;
    }

}
