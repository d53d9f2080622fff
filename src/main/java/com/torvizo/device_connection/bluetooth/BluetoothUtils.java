/*
 * Builds framed command packets for a device link. grsiP2Command lays out a 14-byte header that
 * carries the command byte, the status byte and a 16-bit data length. It then appends the data
 * bytes and a 16-bit CRC that CalculateCRC computes over everything before it. CalculateCRC reads
 * the static crcTable, which the static initializer fills once when the class loads, so no setup
 * call is needed before building frames. Both methods are static, and the shown code only reads
 * the table after loading.
 */
package com.torvizo.device_connection.bluetooth;

public class BluetoothUtils {


    // Lookup table for CRC-16 with polynomial 0x1021
    static final int[] crcTable = new int[256];

    static {
        // CalculateCRC indexes this table by a value from 0 to 255, so all 256 entries must be
        // filled; each entry holds a 16-bit value in an int.
        crcTable[0] = 0x00;
        crcTable[1] = 0x1021;
        crcTable[2] = 0x2042;
        crcTable[3] = 0x3063;
        crcTable[4] = 0x4084;
        crcTable[5] = 0x50a5;
        crcTable[6] = 0x60c6;
        crcTable[7] = 0x70e7;
        crcTable[8] = 0x8108;
        crcTable[9] = 0x9129;
        crcTable[10] = 0xa14a;
        crcTable[11] = 0xb16b;
        crcTable[12] = 0xc18c;
        crcTable[13] = 0xd1ad;
        crcTable[14] = 0xe1ce;
        crcTable[15] = 0xf1ef;
        crcTable[16] = 0x1231;
        crcTable[17] = 0x0210;
        crcTable[18] = 0x3273;
        crcTable[19] = 0x2252;
        crcTable[20] = 0x52b5;
        crcTable[21] = 0x4294;
        crcTable[22] = 0x72f7;
        crcTable[23] = 0x62d6;
        crcTable[24] = 0x9339;
        crcTable[25] = 0x8318;
        crcTable[26] = 0xb37b;
        crcTable[27] = 0xa35a;
        crcTable[28] = 0xd3bd;
        crcTable[29] = 0xc39c;
        crcTable[30] = 0xf3ff;
        crcTable[31] = 0xe3de;
        crcTable[32] = 0x2462;
        crcTable[33] = 0x3443;
        crcTable[34] = 0x0420;
        crcTable[35] = 0x1401;
        crcTable[36] = 0x64e6;
        crcTable[37] = 0x74c7;
        crcTable[38] = 0x44a4;
        crcTable[39] = 0x5485;
        crcTable[40] = 0xa56a;
        crcTable[41] = 0xb54b;
        crcTable[42] = 0x8528;
        crcTable[43] = 0x9509;
        crcTable[44] = 0xe5ee;
        crcTable[45] = 0xf5cf;
        crcTable[46] = 0xc5ac;
        crcTable[47] = 0xd58d;
        crcTable[48] = 0x3653;
        crcTable[49] = 0x2672;
        crcTable[50] = 0x1611;
        crcTable[51] = 0x0630;
        crcTable[52] = 0x76d7;
        crcTable[53] = 0x66f6;
        crcTable[54] = 0x5695;
        crcTable[55] = 0x46b4;
        crcTable[56] = 0xb75b;
        crcTable[57] = 0xa77a;
        crcTable[58] = 0x9719;
        crcTable[59] = 0x8738;
        crcTable[60] = 0xf7df;
        crcTable[61] = 0xe7fe;
        crcTable[62] = 0xd79d;
        crcTable[63] = 0xc7bc;
        crcTable[64] = 0x48c4;
        crcTable[65] = 0x58e5;
        crcTable[66] = 0x6886;
        crcTable[67] = 0x78a7;
        crcTable[68] = 0x0840;
        crcTable[69] = 0x1861;
        crcTable[70] = 0x2802;
        crcTable[71] = 0x3823;
        crcTable[72] = 0xc9cc;
        crcTable[73] = 0xd9ed;
        crcTable[74] = 0xe98e;
        crcTable[75] = 0xf9af;
        crcTable[76] = 0x8948;
        crcTable[77] = 0x9969;
        crcTable[78] = 0xa90a;
        crcTable[79] = 0xb92b;
        crcTable[80] = 0x5af5;
        crcTable[81] = 0x4ad4;
        crcTable[82] = 0x7ab7;
        crcTable[83] = 0x6a96;
        crcTable[84] = 0x1a71;
        crcTable[85] = 0x0a50;
        crcTable[86] = 0x3a33;
        crcTable[87] = 0x2a12;
        crcTable[88] = 0xdbfd;
        crcTable[89] = 0xcbdc;
        crcTable[90] = 0xfbbf;
        crcTable[91] = 0xeb9e;
        crcTable[92] = 0x9b79;
        crcTable[93] = 0x8b58;
        crcTable[94] = 0xbb3b;
        crcTable[95] = 0xab1a;
        crcTable[96] = 0x6ca6;
        crcTable[97] = 0x7c87;
        crcTable[98] = 0x4ce4;
        crcTable[99] = 0x5cc5;
        crcTable[100] = 0x2c22;
        crcTable[101] = 0x3c03;
        crcTable[102] = 0x0c60;
        crcTable[103] = 0x1c41;
        crcTable[104] = 0xedae;
        crcTable[105] = 0xfd8f;
        crcTable[106] = 0xcdec;
        crcTable[107] = 0xddcd;
        crcTable[108] = 0xad2a;
        crcTable[109] = 0xbd0b;
        crcTable[110] = 0x8d68;
        crcTable[111] = 0x9d49;
        crcTable[112] = 0x7e97;
        crcTable[113] = 0x6eb6;
        crcTable[114] = 0x5ed5;
        crcTable[115] = 0x4ef4;
        crcTable[116] = 0x3e13;
        crcTable[117] = 0x2e32;
        crcTable[118] = 0x1e51;
        crcTable[119] = 0x0e70;
        crcTable[120] = 0xff9f;
        crcTable[121] = 0xefbe;
        crcTable[122] = 0xdfdd;
        crcTable[123] = 0xcffc;
        crcTable[124] = 0xbf1b;
        crcTable[125] = 0xaf3a;
        crcTable[126] = 0x9f59;
        crcTable[127] = 0x8f78;
        crcTable[128] = 0x9188;
        crcTable[129] = 0x81a9;
        crcTable[130] = 0xb1ca;
        crcTable[131] = 0xa1eb;
        crcTable[132] = 0xd10c;
        crcTable[133] = 0xc12d;
        crcTable[134] = 0xf14e;
        crcTable[135] = 0xe16f;
        crcTable[136] = 0x1080;
        crcTable[137] = 0x00a1;
        crcTable[138] = 0x30c2;
        crcTable[139] = 0x20e3;
        crcTable[140] = 0x5004;
        crcTable[141] = 0x4025;
        crcTable[142] = 0x7046;
        crcTable[143] = 0x6067;
        crcTable[144] = 0x83b9;
        crcTable[145] = 0x9398;
        crcTable[146] = 0xa3fb;
        crcTable[147] = 0xb3da;
        crcTable[148] = 0xc33d;
        crcTable[149] = 0xd31c;
        crcTable[150] = 0xe37f;
        crcTable[151] = 0xf35e;
        crcTable[152] = 0x02b1;
        crcTable[153] = 0x1290;
        crcTable[154] = 0x22f3;
        crcTable[155] = 0x32d2;
        crcTable[156] = 0x4235;
        crcTable[157] = 0x5214;
        crcTable[158] = 0x6277;
        crcTable[159] = 0x7256;
        crcTable[160] = 0xb5ea;
        crcTable[161] = 0xa5cb;
        crcTable[162] = 0x95a8;
        crcTable[163] = 0x8589;
        crcTable[164] = 0xf56e;
        crcTable[165] = 0xe54f;
        crcTable[166] = 0xd52c;
        crcTable[167] = 0xc50d;
        crcTable[168] = 0x34e2;
        crcTable[169] = 0x24c3;
        crcTable[170] = 0x14a0;
        crcTable[171] = 0x0481;
        crcTable[172] = 0x7466;
        crcTable[173] = 0x6447;
        crcTable[174] = 0x5424;
        crcTable[175] = 0x4405;
        crcTable[176] = 0xa7db;
        crcTable[177] = 0xb7fa;
        crcTable[178] = 0x8799;
        crcTable[179] = 0x97b8;
        crcTable[180] = 0xe75f;
        crcTable[181] = 0xf77e;
        crcTable[182] = 0xc71d;
        crcTable[183] = 0xd73c;
        crcTable[184] = 0x26d3;
        crcTable[185] = 0x36f2;
        crcTable[186] = 0x0691;
        crcTable[187] = 0x16b0;
        crcTable[188] = 0x6657;
        crcTable[189] = 0x7676;
        crcTable[190] = 0x4615;
        crcTable[191] = 0x5634;
        crcTable[192] = 0xd94c;
        crcTable[193] = 0xc96d;
        crcTable[194] = 0xf90e;
        crcTable[195] = 0xe92f;
        crcTable[196] = 0x99c8;
        crcTable[197] = 0x89e9;
        crcTable[198] = 0xb98a;
        crcTable[199] = 0xa9ab;
        crcTable[200] = 0x5844;
        crcTable[201] = 0x4865;
        crcTable[202] = 0x7806;
        crcTable[203] = 0x6827;
        crcTable[204] = 0x18c0;
        crcTable[205] = 0x08e1;
        crcTable[206] = 0x3882;
        crcTable[207] = 0x28a3;
        crcTable[208] = 0xcb7d;
        crcTable[209] = 0xdb5c;
        crcTable[210] = 0xeb3f;
        crcTable[211] = 0xfb1e;
        crcTable[212] = 0x8bf9;
        crcTable[213] = 0x9bd8;
        crcTable[214] = 0xabbb;
        crcTable[215] = 0xbb9a;
        crcTable[216] = 0x4a75;
        crcTable[217] = 0x5a54;
        crcTable[218] = 0x6a37;
        crcTable[219] = 0x7a16;
        crcTable[220] = 0x0af1;
        crcTable[221] = 0x1ad0;
        crcTable[222] = 0x2ab3;
        crcTable[223] = 0x3a92;
        crcTable[224] = 0xfd2e;
        crcTable[225] = 0xed0f;
        crcTable[226] = 0xdd6c;
        crcTable[227] = 0xcd4d;
        crcTable[228] = 0xbdaa;
        crcTable[229] = 0xad8b;
        crcTable[230] = 0x9de8;
        crcTable[231] = 0x8dc9;
        crcTable[232] = 0x7c26;
        crcTable[233] = 0x6c07;
        crcTable[234] = 0x5c64;
        crcTable[235] = 0x4c45;
        crcTable[236] = 0x3ca2;
        crcTable[237] = 0x2c83;
        crcTable[238] = 0x1ce0;
        crcTable[239] = 0x0cc1;
        crcTable[240] = 0xef1f;
        crcTable[241] = 0xff3e;
        crcTable[242] = 0xcf5d;
        crcTable[243] = 0xdf7c;
        crcTable[244] = 0xaf9b;
        crcTable[245] = 0xbfba;
        crcTable[246] = 0x8fd9;
        crcTable[247] = 0x9ff8;
        crcTable[248] = 0x6e17;
        crcTable[249] = 0x7e36;
        crcTable[250] = 0x4e55;
        crcTable[251] = 0x5e74;
        crcTable[252] = 0x2e93;
        crcTable[253] = 0x3eb2;
        crcTable[254] = 0x0ed1;
        crcTable[255] = 0x1ef0;
    }

    /**
     * Returns header plus data plus a 2-byte CRC, so the frame is always the data length plus 16
     * bytes. For example, 3 data bytes give a 19-byte frame with the CRC at indices 17 and 18. A
     * null dataByte throws NullPointerException at the first length read.
     */
    protected static byte[] grsiP2Command(byte commandByte, byte statusByte, byte[] dataByte) {

        /*
        Header[include header+summary of the data]+Data+Trailer
         */

        byte[] header;
        byte[] command;
        // Holds the two CRC bytes as chars already masked to 0..255, before they are narrowed back
        // to bytes in the trailer.
        char[] modifiedCrc;
        byte[] frame;

        //Calculate length of the data section
        byte sectionLenHB = (byte) ((dataByte.length & 0xFF00) >> 8);
        // Only the low 16 bits of the length are encoded, so a length of 65536 bytes is recorded
        // as 0x00 0x00.
        byte sectionLenLB = (byte) (dataByte.length & 0x00FF);

        //Append Header section to command byte array



        int offset = 0;


        // The first ten bytes are a fixed prefix. They enter the CRC like every other byte, so
        // changing any of them changes the checksum. header.length (14) also fixes where the data
        // starts.
        header = new byte[14];
        header[0] = 0x56;
        header[1] = 0x69;
        header[2] = 0x56;
        header[3] = 0x4F;
        header[4] = 0x74;
        header[5] = 0x65;
        header[6] = 0x63;
        header[7] = 0x68;
        header[8] = 0x32;
        header[9] = 0x00;
        // Command, status and length sit at the fixed indices 10 to 13. The length is stored high
        // byte first, the opposite of the CRC trailer, which goes low byte first.
        header[10] = commandByte;
        header[11] = statusByte;
        header[12] = sectionLenHB;       //length high byte
        header[13] = sectionLenLB;       //length low byte

        // Sized for header and data only, because the CRC must be computed over exactly this
        // content before the trailer array can be filled.
        command = new byte[header.length + dataByte.length];
        System.arraycopy(header, 0, command, 0, header.length);

        // With empty data, offset stays 0, but the copy below then moves zero bytes, so the header
        // is left as written either way.
        if (dataByte.length > 0)
            offset = header.length;
        System.arraycopy(dataByte, 0, command, offset, dataByte.length);

        // Passing command.length makes the CRC cover every header and data byte, including the
        // fixed prefix.
        char Checksum = CalculateCRC(command, command.length);

        byte lowByteCRC;
        byte highByteCRC;

        lowByteCRC = (byte) (Checksum & 0xFF);
        highByteCRC = (byte) ((Checksum & 0xFF00) >> 8);
        // Masking with 0xFF before widening keeps each value in 0..255; a negative byte such as
        // 0xE1 would otherwise sign-extend to 0xFFE1. The later cast back to byte restores the
        // same bits.
        modifiedCrc = new char[]{(char) (0xFF & lowByteCRC), (char) (0xFF & highByteCRC)};
        //Append the CRC trailer, low byte first
        frame = new byte[command.length + 2];

        // Copies header and data first, then fills the last two slots: the low CRC byte at
        // length-2 and the high byte at length-1.
        System.arraycopy(command, 0, frame, 0, command.length);
        frame[frame.length - 2] = (byte) modifiedCrc[0];
        frame[frame.length - 1] = (byte) modifiedCrc[1];

        return frame;
    }

    // Table-driven CRC-16 (polynomial 0x1021, initial value 0xFFFF) over the first length bytes
    protected static char CalculateCRC(byte[] bytes, int length) {
        // An empty input, or a length of zero or less, returns this start value unchanged, because
        // the loop body never runs.
        char crc = 0xFFFF;
        char temp;

        // Walks bytes[0..length-1] in order, counting length down while offset counts up. A length
        // beyond bytes.length throws ArrayIndexOutOfBoundsException.
        for (int offset = 0; length > 0; length--) {
            // Combines the CRC's top byte with the next input byte. Masking the byte with 0xFF
            // stops a negative byte from sign-extending, and crc >> 8 on a char is at most 0xFF,
            // so temp always stays within the table's 0..255 range.
            temp = (char) ((crc >> 8) ^ (bytes[offset] & 0xFF));
            // The shift happens in int, so the cast to char drops the old high byte. For example,
            // crc 0xFFFF with input byte 0x00 gives temp 0xFF; crcTable[255] is 0x1EF0, and 0x1EF0
            // ^ 0xFFFF00 narrowed to char is 0xE1F0.
            crc = (char) (crcTable[temp] ^ (crc << 8));
            offset++;
        }
        // grsiP2Command splits this 16-bit value into two bytes for the frame trailer.
        return crc;
    }

}
