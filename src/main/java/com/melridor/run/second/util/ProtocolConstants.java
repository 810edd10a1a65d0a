/*
 * Fixed values for framing BLE packets; the byte-typed ones go straight into a byte[] with no
 * casts, while PROTOCOL_VERSION and COMMAND_ID are ints.
 */
package com.melridor.run.second.util;

/**
 * BLE 通訊協議常數
 */
public class ProtocolConstants {
    public static final int PROTOCOL_VERSION = 0x13;
    /**
     * 256 is one more than the largest unsigned byte value.
     */
    public static final int MAX_PACKET_LENGTH = 256;

    public static final int COMMAND_ID = 0x1300;
    public static final byte CMD_HEADER = 0x09;
    public static final byte CMD_TYPE_REQUEST = 0x13;
    public static final byte CMD_TYPE_RESPONSE = 0x01;
    public static final byte CMD_FLAG_ACK = 0x02;
    public static final byte CMD_LENGTH_MARK = 0x0D;
    public static final byte CMD_CHECKSUM_MARK = 0x0E;
    public static final byte CMD_SUBTYPE_INFO = 0x01;
    public static final byte CMD_SUBTYPE_DATA = 0x03;
    public static final byte CMD_SUBTYPE_STATUS = 0x04;
}
