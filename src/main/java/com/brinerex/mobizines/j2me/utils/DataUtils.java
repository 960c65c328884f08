/*
 * Converts raw bytes into numbers and text, and unpacks two binary layouts into the record store
 * through StoreHelper. Text decoding maps each byte to a character, sending bytes 128 to 159
 * through a fixed table, and then replaces numeric "&#...;" entities from a lookup table.
 * importArchive has ArchiveReader parse the header and stores those bytes as the session. It then
 * walks length-prefixed page blocks, writes each non-empty one as a channel and reports percent
 * progress to an EggTimerScreen; restoreRecords walks keyed records the same way. Each length read
 * from the data is checked against the bytes that remain, and a bad length raises DataException.
 */
package com.brinerex.mobizines.j2me.utils;

import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.ArchiveReader;
import com.brinerex.mobizines.j2me.display.EggTimerScreen;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.spitc.ImportTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

/**
 *  Byte, string and archive import helpers.
 */
public final class DataUtils
{
    /**
     * Built by the first decodeEntities call that finds "&#" and reused after that; its keys are
     * whole entity strings including "&#" and ";".
     */
    private static Hashtable entityMap;

    /**
     *  Reads an unsigned big-endian 16bit value.
     *
     *  @param array
     *  @param start
     *  @return short
     */
    public static int readUnsignedShort(byte[] array, int start)
    {
        // Masking with 0xff stops a byte such as 0xFF from being sign-extended, so the result
        // stays in 0..65535; for example the bytes 0x01, 0x02 give 0x0102 = 258.
        int result = ((array[start] & 0xff) << 8) + (array[start + 1] & 0xff);
        return result;
    }

    /**
     *  Reads a big-endian integer of len bytes from a byte array at the given start position.
     */
    public static int readInt(byte[] array, int start, int len)
    {
        int result = 0;
        int t = 0;
        for (int i = 0; i < len; i++)
        {
            // Bytes are placed most significant first; for example len 3 with 0x01, 0x00, 0x02
            // gives 65536 + 2 = 65538, and len 0 gives 0. With len 4 and a first byte of 0x80 or
            // more the shift reaches the sign bit, and the callers in this class reject such
            // negative lengths.
            t = ((array[start + i] & 0xff) << (8 * (len - 1 - i)));
            result += t;
        }
        return result;
    }

    /**
     *  Converts a byte to its unsigned value.
     *
     *  @param b
     *  @return toUnsigned
     */
    public static int toUnsigned(byte b)
    {
        int bi = b;
        // For example (byte)0xF0 is -16 and comes out as 240.
        bi = bi & 0xff;
        return bi;
    }

    /**
     *  Replaces URL encoded plus signs (%2B) with '+'.
     */
    public static String decodePlusEscapes(String pr)
    {
        // rp collects finished text, and each pass moves everything before the escape into rp and
        // restarts pr at a '+'. The search therefore continues after the sign that was just
        // written: "a%2Bb" gives rp "a", then pr "+b", then the result "a+b". Other percent
        // escapes are left as they are.
        String rp = "";
        int i = pr.indexOf("%2B");
        while (i != -1)
        {
            rp += pr.substring(0, i);
            pr = '+' + pr.substring(i + 3);
            i = pr.indexOf("%2B");
        }
        rp += pr;
        return rp;
    }

    /**
     *  Reads a resource fully into a byte array; the path is made absolute and lowercased.
     */
    public static byte[] readResourceBytes(Class c, String path) throws Exception
    {
        // Class.getResourceAsStream resolves a name without a leading slash against the class's
        // package, so the slash makes the lookup absolute. Because the path is lowercased,
        // resources must be stored under lower-case names.
        if (path.charAt(0) != '/')
            path = "/" + path;
        InputStream is = c.getResourceAsStream(path.toLowerCase());

        // A missing resource returns null rather than throwing.
        if (is != null)
        {

            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int out = 0;
                byte[] buffer = new byte[1024];
                int read = 0;
                // Copies in 1 KB blocks until read returns -1, and the stream grows as needed, so
                // the whole resource is held in memory.
                while ((read = is.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, read);
                }
                is.close();

                byte[] content = baos.toByteArray();

                return content;
            }
            catch (OutOfMemoryError oex)
            {
                // An out-of-memory error becomes a checked Exception after a collection request
                // and a message to the user, so callers handle it on their normal exception path.
                System.gc();
                MMobi.showMessage("Sorry, out of memory, attempting to recover.");
                throw new Exception(oex.getMessage());
            }
        }
        return null;
    }

    /**
     *  Converts an integer into a two byte big-endian short made of its two least significant bytes.
     *
     *  @param val
     *  @return array
     */
    public static byte[] intToShortBytes(int val)
    {
        // Splits val into four bytes, most significant first, and keeps the last two. For example
        // 0x12345678 gives 0x56, 0x78, and 70000 (0x11170) gives 0x11, 0x70, so anything above 16
        // bits is dropped.
        byte[] array = new byte[4];
        for (int i = 0, shift = 24; i < 4; i++, shift -= 8)
        {
            array[i] = (byte)(0xFF & (val >> shift));
        }
        byte[] val2 = new byte[2];
        System.arraycopy(array, 2, val2, 0, val2.length);
        return val2;
    }


    /**
     *  CP1252 Decoder includes quick check and entity decoder.
     *
     *  @param data
     *  @param off
     *  @param len
     *  @return String
     */
    public static String decodeCp1252(byte[] data, int off, int len)
    {
        // Entities are replaced only after every byte has become a character, so "&#...;"
        // sequences written as plain bytes in the data come out as single characters.
        return decodeEntities(decodeRange(data, off, len));
    }

    private static String decodeRange(byte[] data, int off, int len)
    {
        StringBuffer sb = (new StringBuffer(len + 10));
        // One character is appended per byte, so before entity replacement the string length
        // equals len.
        for (int i = 0; i < len; i++)
        {
            char c = toChar(data[off + i]);
            sb.append(c);
        }
        return sb.toString();
    }
    
    
    /**
     *  Code page conversion table.
     */
    public static int[]  cp1252Table = {8364, 20, 8218,
                                      8222, 20, 8230, 8224, 8225,
                                      710, 8240, 352, 8249,
                                      338, 20, 381, 20, 20, 39,
                                      39, 34, 34, 8226, 45, 45,
                                      732, 8482, 353, 8250, 339, 20, 382, 376};

      /*
      * Gets the canonical character for the given byte and Code Page.
      */
    private static char toChar(byte b)
    {
        int i;

        // Java bytes are signed, so 0x80..0xFF arrive as -128..-1 and are masked back to 128..255;
        // for example (byte)0x80 becomes 128 and then cp1252Table[0].
        if (b < 0)
        {
            i = b & 0xFF;
        }
        else
        {
            i = b;
        }
        // Bytes 160 to 255 and all of 0 to 127 keep their numeric value as the char.
        if (i >= 128 && i <= 159)
        {
            // cp1252Table
            return (char)cp1252Table[i - 128];
        }
        return (char)i;
    }


    /**
     *  Splits a string.
     */
    public static String[] splitString(String originalString, String splitter)
    {
        // A null input returns null instead of an array.
        if (originalString == null)
            return null;

        Vector nodes = null;
        String testString = null;
        String end = null;
        int nodeOffset = 0;

        // Only the outer ends are trimmed here, so the first piece keeps any spaces that sit
        // before a splitter, and the middle pieces are never trimmed.
        testString = originalString.trim();
        nodeOffset = testString.indexOf(splitter);
        String[] toReturn = null;
        // With no splitter the result is a one-element array, even for an empty string.
        if (nodeOffset == -1)
        {
            toReturn = new String[1];
            toReturn[0] = testString.trim();
        }
        else
        {
            nodes = new Vector(6);
            // Each pass takes the text before the splitter and skips nodeOffset + 1 characters,
            // which steps over a one-character splitter. "a,b,c" with "," yields "a", then "b",
            // and leaves "c" for the last entry; "a,,b" keeps an empty middle piece.
            while (testString.length() > 0 && nodeOffset != -1)
            {
                nodes.addElement(testString.substring(0, nodeOffset));
                // When the splitter is the last character nothing follows it, so no trailing empty
                // piece is added: "a," gives just "a".
                if (testString.length() > nodeOffset + 1)
                {
                    testString = testString.substring(nodeOffset + 1);
                    nodeOffset = testString.indexOf(splitter);
                }
                else
                    testString = ""; // end
            }
            if (testString.length() > 0)
                nodes.addElement(testString.trim()); // last entry
            toReturn = new String[nodes.size()];
            nodes.copyInto(toReturn);
        }
        return toReturn;
    }

    private static String decodeEntities(String st)
    {
        // Returns the input unchanged, without building the table, when no "&#" occurs.
        int offset = st.indexOf("&#");
        if(offset == -1)
            return st;

        if (DataUtils.entityMap == null)
        {
            DataUtils.entityMap = new Hashtable();

            DataUtils.entityMap.put("&#228;", "ä");
            DataUtils.entityMap.put("&#258;", "Ã");
            DataUtils.entityMap.put("&#259;", "ã");
            DataUtils.entityMap.put("&#260;", "¡");
            DataUtils.entityMap.put("&#261;", "±");
            DataUtils.entityMap.put("&#262;", "Æ");
            DataUtils.entityMap.put("&#263;", "æ");
            DataUtils.entityMap.put("&#268;", "È");
            DataUtils.entityMap.put("&#269;", "è");
            DataUtils.entityMap.put("&#270;", "Ï");
            DataUtils.entityMap.put("&#271;", "ï");
            DataUtils.entityMap.put("&#272;", "Ð");
            DataUtils.entityMap.put("&#273;", "ð");
            DataUtils.entityMap.put("&#280;", "Ê");
            DataUtils.entityMap.put("&#281;", "ê");
            DataUtils.entityMap.put("&#282;", "Ì");
            DataUtils.entityMap.put("&#283;", "ì");
            DataUtils.entityMap.put("&#313;", "Å");
            DataUtils.entityMap.put("&#314;", "å");
            DataUtils.entityMap.put("&#317;", "¥");
            DataUtils.entityMap.put("&#318;", "µ");
            DataUtils.entityMap.put("&#321;", "£");
            DataUtils.entityMap.put("&#322;", "³");
            DataUtils.entityMap.put("&#323;", "Ñ");
            DataUtils.entityMap.put("&#324;", "ñ");
            DataUtils.entityMap.put("&#327;", "Ò");
            DataUtils.entityMap.put("&#328;", "ò");
            DataUtils.entityMap.put("&#336;", "Õ");
            DataUtils.entityMap.put("&#337;", "ő");
            DataUtils.entityMap.put("&#340;", "À");
            DataUtils.entityMap.put("&#341;", "à");
            DataUtils.entityMap.put("&#344;", "Ø");
            DataUtils.entityMap.put("&#345;", "ø");
            DataUtils.entityMap.put("&#346;", "¦");
            DataUtils.entityMap.put("&#347;", "¶");
            DataUtils.entityMap.put("&#350;", "ª");
            DataUtils.entityMap.put("&#351;", "º");
            DataUtils.entityMap.put("&#354;", "Þ");
            DataUtils.entityMap.put("&#355;", "þ");
            DataUtils.entityMap.put("&#356;", "«");
            DataUtils.entityMap.put("&#357;", "»");
            DataUtils.entityMap.put("&#366;", "Ù");
            DataUtils.entityMap.put("&#367;", "ù");
            DataUtils.entityMap.put("&#368;", "Û");
            DataUtils.entityMap.put("&#369;", "ű");
            DataUtils.entityMap.put("&#377;", "¬");
            DataUtils.entityMap.put("&#378;", "¼");
            DataUtils.entityMap.put("&#379;", "¯");
            DataUtils.entityMap.put("&#380;", "¿");
            DataUtils.entityMap.put("&#711;", "·");
            DataUtils.entityMap.put("&#728;", "¢");
            DataUtils.entityMap.put("&#729;", "ÿ");
            DataUtils.entityMap.put("&#730;", "°");
            DataUtils.entityMap.put("&#731;", "²");
            DataUtils.entityMap.put("&#733;", "½");
        }
        while (offset != -1)
        {
            int m = st.indexOf(";", offset);
            // A ';' must follow within six characters of "&#", which allows "&#228;" (difference
            // 5). m is -1 when no ';' follows, so the difference is negative; in both rejected
            // cases the scan moves two characters on.
            if (m - offset > 6 || (m - offset) <= 0)
                offset = st.indexOf("&#", offset + 2);
            else
            {
                try
                {
                    StringBuffer sb = new StringBuffer(st.substring(0, offset));
                    // The lookup key is the whole entity including ';'. After splicing, the search
                    // restarts from the start of the new string, because the replacement shortens
                    // the text and shifts every later offset.
                    String orig = st.substring(offset, m + 1);
                    sb.append(DataUtils.entityMap.get(orig));
                    sb.append(st.substring(m + 1));
                    st = sb.toString();
                    offset = st.indexOf("&#");
                }
                catch (Throwable th)
                {
                    // A failed replacement skips only this candidate and continues with the next
                    // "&#".
                    offset = st.indexOf("&#", offset + 2);
                }
            }
        }
        return st;
    }

    /**
     *  Writes the records held in the data (a record count at offset 4, then for each record
     *  a key length byte, the key, a 4 byte data length and the data) into the store.
     */
    public static void restoreRecords(byte[] data, EggTimerScreen guiTimer) throws DataException, IOException, RecordStoreFullException
    {
        // The first four bytes are skipped, the record count is the 16-bit value at offset 4, and
        // records begin at offset 6.
        int offset = 4;
        if (data.length < offset + 2)
            throw new DataException("File Length pointed passed end of file");
        int count = DataUtils.readUnsignedShort(data, offset);
        offset += 2;

        if (guiTimer != null)
            guiTimer.setProgress(0);
        for (int i = 0; i < count; i++)
        {
            String key = null;
            if (offset >= data.length)
                throw new DataException("File Length pointed passed end of file");
            // The key length is a single signed byte, so a key longer than 127 bytes reads as
            // negative and is rejected. The same check makes sure the key and its 4-byte data
            // length both fit in what remains.
            byte kLen = data[offset++];
            if (kLen < 0 || data.length - offset < kLen + 4)
                throw new DataException("File Length pointed passed end of file");
            // The key bytes are decoded with the platform's default character encoding.
            key = new String(data, offset, kLen);
            offset += kLen;
            int dLen = DataUtils.readInt(data, offset, 4);
            offset += 4;
            if (dLen >= 0 && data.length - offset >= dLen)
            {
                StoreHelper.writeRecord(key, data, offset, dLen);
            }
            else
            {
                throw new DataException("File Length pointed passed end of file");
            }
            offset += dLen;

            // Percent done after each record, for example record 2 of 4 gives 50; a count of 0
            // never enters the loop, so there is no division by zero.
            if (guiTimer != null)
                guiTimer.setProgress(((i + 1) * 100) / count);
        }
    }

    /**
     *  Import a (mobizine) archive into the client.
     */
    public static void importArchive(byte[] data, String appId, EditionReader edition, EggTimerScreen progress) throws DataException, IOException, RecordStoreFullException
    {
        // Null or empty data returns quietly, before the edition's ad manager is touched.
        if (data == null || data.length == 0)
            return;
        ArchiveReader reader = null;
        // Any ad manager is released before the import and a new one is set only after every page
        // is stored. A DataException therefore leaves edition.adManager null and the edition
        // unchanged.
        if (edition != null && edition.adManager != null)
        {
            edition.adManager.release();
            edition.adManager = null;
            System.gc();
        }
        ImportTask.reset(appId);
        if (progress != null)
            progress.setProgress(0);
        if (edition != null)
            edition.showStatus("+++ Processing +++");
        int offset = 0;

        try
        {
            reader = new ArchiveReader(data, offset);

            // The header bytes that ArchiveReader consumed are stored as the session, and the page
            // blocks start right after them.
            StoreHelper.writeSession(data, offset, reader.getParsedLength(), appId);

            offset += reader.getParsedLength();

            int count = reader.pageCount;

            for (int i = 0; i < count; i++)
            {

                // Each page block is a 4-byte big-endian length followed by that many bytes;
                // offset < 0 also catches a negative header length from the reader.
                if (offset < 0 || data.length - offset < 4)
                    throw new DataException("File Length pointed passed end of file");
                int len = DataUtils.readInt(data, offset, 4);
                offset += 4;
                if (len < 0 || data.length - offset < len)
                    throw new DataException("File Length pointed passed end of file");

                // Zero-length pages are not written but still count, so the channel index i always
                // equals the page's position in the archive.
                if (len > 0)
                {

                    StoreHelper.writeChannel(data, i, offset, len, appId);
                }
                offset += len;

                if (progress != null)
                    progress.setProgress(((i + 1) * 100) / count);
            }


            if (edition != null)
            {
                edition.adManager = new ImportTask(edition, EditionReader.host.getAppId());
                edition.setEdition(reader);
            }
        }
        catch (DataException dex)
        {
            // Rethrown as a new DataException that carries only the message.
            throw new DataException(dex.getMessage());
        }
    }

}
