/*
 * Converts between byte arrays, hex text, UTF-8 strings and simple XML values, and builds framed
 * device commands. Everything is static and stateless apart from the constant crcTable, so calls
 * need no ordering. grsiP2Command frames a payload and appends the result of CalculateCRC.
 * makeCommand, getSUM and getLRC parse hex text through getByteArray and turn their byte results
 * back into text with getHexStringFromBytes, which delegates to base16Encode.
 */
package com.torvizo.device_connection;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class StringUtils {

    /** Return byte array in hex format */
    public static String byteArrayInHexFormat( final byte[] byteArray ) {
        // A null array yields null, and an empty array yields "{  }". For {0x0A, (byte)0xFF} the
        // result is "{ 0x0a, 0xff }".
        if(byteArray == null)
            return null;

        StringBuilder buffer = new StringBuilder("{ ");

        for (int i = 0; i < byteArray.length; i++) {
            if(i > 0)
                buffer.append(", ");

            // Character.forDigit gives lowercase digits. Masking with 0xF0 after the byte is
            // widened to int discards the sign-extended bits, so negative bytes still give two
            // digits.
            final Character highDigit = Character.forDigit((byteArray[i] & 0xF0) >> 4, 16);
            final Character lowDigit = Character.forDigit((byteArray[i] & 0x0F), 16);
            buffer.append(String.format("0x%1$s%2$s", highDigit, lowDigit));
        }

        buffer.append(" }");

        return buffer.toString();
    }

    public static byte[] bytesFromString( final String message ) {

        // If the encoding lookup fails, the caller receives this empty array rather than null. A
        // null message throws a NullPointerException.
        byte[] bytes = {};

        try {
            bytes = message.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.e("StringUtils", "Failed to convert message string to byte array");
        }

        return bytes;
    }


    public static byte[] getByteArray( final String hexString )
    {
        if ( hexString != null )
        {
            final String lowerCaseString = hexString.toLowerCase(Locale.US);
            // Integer division drops a trailing odd character, so "abc" yields one byte, 0xAB.
            final byte[] commandBytes = new byte[lowerCaseString.length()/2];

            for (int i = 0; i < commandBytes.length; i++)
            {
                // Character.digit returns -1 for a non-hex character, and "& 0xf" turns that into
                // 0xF rather than raising an error. For example, "1aF0" yields {0x1A, 0xF0}.
                byte high = (byte) ( ( Character.digit( lowerCaseString.charAt(i*2), 16 ) & 0xf ) << 4 );
                byte low = (byte) ( Character.digit( lowerCaseString.charAt(i*2+1), 16 ) & 0xf );
                commandBytes[i] = (byte) (high | low);
            }

            return commandBytes;
        }
        else
        {
            // Only a null string reaches this branch; an empty string returns an empty array.
            throw new IllegalArgumentException( "this hexString must not be empty" );
        }
    }

    public static String getHexStringFromBytes( final byte[] bytes )
    {
        return base16Encode( bytes );
    }

    // Builds a packet from the fixed "ViVOtech2\0" header, the command and status bytes,
    // the big-endian data length and the data, followed by the CRC-16 (low byte first).
    public static byte[] grsiP2Command(final byte CommandByte, final byte StatusByte, final byte[] message )
    {
        // Only the low 16 bits of the message length fit the two header bytes, sent high byte
        // first. A 3-byte message gives 0x00, 0x03.
        int nHigh = (message.length & 0xFF00) >> 8;
        int nLow = (message.length & 0x00FF);
        byte[] fixedPartCopy = new byte[] {'V', 'i', 'V', 'O', 't', 'e', 'c', 'h', '2', 0,
                                           CommandByte, StatusByte, (byte)nHigh, (byte)nLow };

        byte[] dataPortionCopy = new byte[ fixedPartCopy.length + message.length ];
        System.arraycopy(fixedPartCopy, 0, dataPortionCopy, 0, fixedPartCopy.length);
        if (message.length > 0)
            System.arraycopy(message, 0, dataPortionCopy, fixedPartCopy.length, message.length);

        // The CRC covers the whole header plus the data, but not the CRC bytes themselves.
        char crcValue = CalculateCRC( dataPortionCopy, dataPortionCopy.length );
        // For example, a CRC of 0x1234 becomes the byte pair 0x34, 0x12.
        char[] crc = new char[] { (char) (crcValue & 0xff), (char) ((crcValue & 0xff00) >> 8) };

        // Copy the data portion to be returned with the CRC added at the end
        byte[] returnValue = new byte[dataPortionCopy.length + crc.length];
        System.arraycopy(dataPortionCopy, 0, returnValue, 0, dataPortionCopy.length);

        // Add two more bytes to hold the CRC
        returnValue[ dataPortionCopy.length ] = (byte) crc[0];
        returnValue[ dataPortionCopy.length + 1] = (byte) crc[1];
        return returnValue;
    }

    /**
     * Lookup table read by CalculateCRC. Each entry is indexed by one byte value from 0 to 255.
     */
    static final int crcTable [] = new int [] {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
            0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6,
            0x9339, 0x8318, 0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de,
            0x2462, 0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485,
            0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac, 0xd58d,
            0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6, 0x5695, 0x46b4,
            0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe, 0xd79d, 0xc7bc,
            0x48c4, 0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861, 0x2802, 0x3823,
            0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b,
            0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12,
            0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a,
            0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60, 0x1c41,
            0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49,
            0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13, 0x2e32, 0x1e51, 0x0e70,
            0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a, 0x9f59, 0x8f78,
            0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f,
            0x1080, 0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067,
            0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
            0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277, 0x7256,
            0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f, 0xd52c, 0xc50d,
            0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
            0xa7db, 0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e, 0xc71d, 0xd73c,
            0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676, 0x4615, 0x5634,
            0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab,
            0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
            0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a,
            0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0, 0x2ab3, 0x3a92,
            0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b, 0x9de8, 0x8dc9,
            0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2, 0x2c83, 0x1ce0, 0x0cc1,
            0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8,
            0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0
        };

    /**
     * Only the first datalength bytes of pData are processed, so datalength must not exceed
     * pData.length. The register starts at 0xFFFF.
     */
    static protected char CalculateCRC( byte[] pData, int datalength )
    {
        char crc_16 = 0xFFFF;
        char memBlock;

        int index = 0;

        while (datalength-- > 0)
        {
            memBlock = (char) (pData[index++] & 0xff);

            // Because crc_16 is a 16-bit char and memBlock is masked to 0..255, the index stays
            // within the 256 entries. The cast back to char drops the bits shifted past 16.
            crc_16 = (char)(crcTable[ (crc_16 >> 8) ^ memBlock] ^ (crc_16 << 8));

        }
        return crc_16;
    }

    public static String base16Encode(byte [] data)
    {
        // Unlike byteArrayInHexFormat, null gives an empty string here rather than null.
        if (data == null) return "";
        final char hexDigit[] = {
                '0','1','2','3','4','5','6','7',
                '8','9','A','B','C','D','E','F'
        };

        char [] out = new char[data.length * 2];

        for (int i = 0; i < data.length; i++)
        {
            // The right shift sign-extends negative bytes, and the mask keeps only the high
            // nibble. As a result, {0x0A, (byte)0xFF} encodes as uppercase "0AFF" with no
            // separators.
            out[i*2] = hexDigit[(data[i] >> 4) & 0x0F];
            out[i*2+1] = hexDigit[data[i] & 0x0F];
        }
        return String.copyValueOf(out);
    }

    /**
     * Return a string object that corresponds to the contents
     * of the provided byte array.  If a failure occurs during
     * the conversion, a null string is returned.
     *
     * @param bytes A byte array which is to be converted into a string
     *              object.
     *
     * @return A String object initialized with the contents of the
     *         byte array, or null if the conversion fails.
     */
    public static String stringFromBytes( final byte[] bytes ) {

        String message = null;

        try {
            // A null array throws a NullPointerException here instead of returning null.
            message = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.e("StringUtils", "Unable to convert message bytes to string");
        }

        return message;
    }

    public static byte[] makeCommand(String data)
    {
        if(data == null)
            return null;
        String chksum = getSUM(data);
        chksum = getLRC(data);
        // The length counts bytes, which are pairs of hex characters, but only the low byte is
        // prepended. For example, 300 bytes gives 0x2C.
        short len = (short)(data.length()/2);
        byte[] lenArr = new byte[2];
        lenArr[1] = (byte)((len>>8)&0xff);
        lenArr[0] = (byte)(len&0xff);
        byte[] lenByte = new byte[1];
        lenByte[0] = lenArr[0];
        String lenStr = getHexStringFromBytes(lenByte);

        // For example, "0102" has a length of 1, so this becomes "010102" and returns {0x01, 0x01,
        // 0x02}.
        data = lenStr + data;

        return getByteArray(data);
    }

    public static String getSUM(String strData){

        byte[] bytes = getByteArray(strData);
        byte[] resultBytes=new byte[1];
        // An empty or null input throws here, because bytes[0] is read before the loop.
        resultBytes[0] = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            // Byte addition wraps modulo 256. For example, "FF02" sums to 0x01 and returns "01".
            resultBytes[0] += bytes[i];
        }
        return getHexStringFromBytes(resultBytes);
    }

    public static String getLRC(String strData){

        byte[] bytes = getByteArray(strData);
        byte[] resultBytes=new byte[1];
        resultBytes[0] = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            // XOR of all bytes: for example, "0102" gives 0x03 and "0303" gives 0x00.
            resultBytes[0] = (byte) (resultBytes[0]^bytes[i]);
        }
        return getHexStringFromBytes(resultBytes);
    }

    public static String getAsciiFromByte(byte[] bdata) {
        if(bdata==null)
        {
            return null;
        }else {
            // An empty array returns null, just as null input does.
            if (bdata.length > 0) {
                final StringBuffer res = new StringBuffer();
                for (int i = 0; i < bdata.length; i++)
                    res.append((char) bdata[i]);
                return res.toString();
            }
            return null;
        }
    }

    public static String getXMLValue( String tag, String value ) {
        final String startTag = "<" + tag + ">";
        final String endTag = "</" + tag + ">";
        String returnValue = null;

        // Only the first exact start tag is used. A tag carrying attributes, such as "<id x='1'>",
        // does not match "<id>".
        final int startPosition = value.indexOf( startTag );

        if( startPosition > -1 ) {
            // The search for the end tag starts after the start tag, so nested tags with the same
            // name end at the first closing tag.
            final int endPosition = value.indexOf( endTag, startPosition + startTag.length() );

            if( endPosition > -1 ) {
                String workingValue = value.substring( startPosition + startTag.length(), endPosition );
                int trimStart = 0;
                int trimEnd = workingValue.length();

                // Leading and trailing whitespace is stripped by hand. For example,
                // getXMLValue("id", "<id> 42 </id>") returns "42", and "<id>  </id>" returns "".
                for (; trimStart < workingValue.length(); trimStart++) {
                    if (Character.isWhitespace(workingValue.charAt(trimStart)) == false)
                        break;
                }

                for (; trimEnd - 1 >= trimStart; trimEnd--) {
                    if (Character.isWhitespace(workingValue.charAt(trimEnd - 1)) == false)
                        break;
                }

                returnValue = workingValue.substring(trimStart, trimEnd);
            }
        }

        // Returns null when either tag is missing. A null value throws a NullPointerException at
        // the first indexOf.
        return returnValue;
    }
}
