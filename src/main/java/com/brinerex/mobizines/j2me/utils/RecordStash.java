package com.brinerex.mobizines.j2me.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 *  RecordStash stores byte arrays in the record store under a key.
 *  Data that cannot be written as a single record is split into 20000 byte chunks.
 *  Each chunk lives in its own record store named after the key with a sequence number appended
 *  (key_0, key_1, ...), and an in-memory table maps each key to its number of record stores.
 */
public final class RecordStash
{
    private static RecordStash instance;
    private Hashtable records;


    /**
     *  Maximum number of bytes written into one chunk.
     */
    private static final int RECORD_STORE_POINT = 20000;

    /**
     *  Gets the one and only static instance of RecordStash. If instance has not been constructed, it will read
     *  the record store table.
     */
    protected static RecordStash getInstance()
    {
        if (instance == null)
            instance = new RecordStash();
        return instance;
    }

    /**
     *  Construct the RecordStash by finding every record store ending in "_0" and counting
     *  the record stores whose names start with its key.
     */
    private RecordStash()
    {
        String[] recs = RecordStore.listRecordStores();

        int len = (recs == null ? 0 : recs.length) + 20;
        records = new Hashtable(len);
        if (recs != null)
        {
            int length = recs.length;
            for (int i = 0; i < length; i++)
            {
                if (recs[i].endsWith("_0"))
                {
                    String key = recs[i].substring(0, recs[i].length() - 2);
                    int c = 0;
                    for (int j = 0; j < length; j++)
                    {
                        if (recs[j].startsWith(key + "_"))
                            c++;
                    }
                    records.put(key, new Integer(c));
                }
            }
        }
    }

    /**
     *  Checks if the key exists.
     *  Simply checks if the key exists in the in-memory table.
     */
    public final boolean exists(String key)
    {
        try
        {
            Object value = records.get(key);
            if (value == null)
                return false;

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     *  Save the object into the record store, associated with a consistent key.
     *  If it cannot be written as a single record, it is split into chunks.
     *
     *  @param key
     *  @param bytes
     *  @param offset
     *  @param len
     *
     *  @throws IOException
     *  @throws RecordStoreFullException
     */
    public final void save(String key, byte[] bytes, int offset, int len) throws IOException, RecordStoreFullException
    {
        int expected = 1;
        int actual = 0;
        boolean maxed = false;

        if (exists(key))
        {
            int numRecords = getRecordCount(key);
            if (numRecords == 1)
            {
                maxed = true;
            }
            else
                delete(key);
        }

        RecordStore rs = null;

        try
        {

            rs = RecordStore.openRecordStore(key + "_0", true);
            if (maxed)
            {
                RecordEnumeration ren = rs.enumerateRecords(null, null, false);
                rs.deleteRecord(ren.nextRecordId());
            }
            rs.addRecord(bytes, offset, len);
            actual = 1;
        }
        catch (Exception e)
        {

        }
        finally
        {
            try
            {
                if (rs != null) rs.closeRecordStore();
            }
            catch (Exception e)
            {

            }
            rs = null;
        }

        if (actual == 0)
        {
            int off = offset;
            int num = len;
            int chunk;
            expected = len / RECORD_STORE_POINT + 1;
            String[] rsNames = new String[expected];
            for (int i = 0; i < expected; i++)
            {
                if (num > 0)
                {
                    try
                    {
                        chunk = num < RECORD_STORE_POINT ? num : RECORD_STORE_POINT;

                        rs = RecordStore.openRecordStore(key + "_" + i, true);

                        rs.addRecord(bytes, off, chunk);

                        actual++;

                        off += chunk;
                        num -= chunk;

                        rsNames[i] = key + "_" + i;

                    }
                    catch (RecordStoreFullException rex)
                    {
                        closeAndDelete(rs, rsNames);
                        throw rex;
                    }
                    catch (RecordStoreException rex)
                    {
                        closeAndDelete(rs, rsNames);
                        throw new IOException(rex.getMessage());
                    }
                    finally
                    {
                        try
                        {
                            if (rs != null) rs.closeRecordStore();
                        }
                        catch (Exception e)
                        {

                        }
                        rs = null;
                    }
                }
            }
        }
        if (actual > 0)
            records.put(key, new Integer(actual));

    }

    /**
     *  Used exclusively in recovery procedures if write fails.
     */
    private static void closeAndDelete(RecordStore rs, String[] rsNames)
    {
        try
        {
            if (rs != null) rs.closeRecordStore();
        }
        catch (Exception e)
        {

        }
        if (rsNames != null)
        {
            int length = rsNames.length;
            for (int i = 0; i < length; i++)
            {
                try
                {
                    if (rsNames[i] != null)
                        RecordStore.deleteRecordStore(rsNames[i]);
                }
                catch (Exception e)
                {

                }
            }
        }
    }

    /**
     *  Delete the object associated with the given key.
     *
     *  @param key
     */
    public final void delete(String key)
    {
        int recCount = getRecordCount(key);

        if (recCount != -1)
        {
            for (int i = 0; i < recCount; i++)
            {
                try
                {
                    RecordStore.deleteRecordStore(key + "_" + i);
                }
                catch (Exception e)
                {

                }
            }
            records.remove(key);
        }
    }

    /**
     *  Lists all keys that start with the given prefix.
     */
    public final String[] listKeysWithPrefix(String prefix)
    {
        Vector keys = new Vector(4);

        Enumeration e = records.keys();
        while (e.hasMoreElements())
        {
            String k = (String)e.nextElement();
            if (k.startsWith(prefix))
                keys.addElement(k);
        }
        String[] skeys = new String[keys.size()];
        keys.copyInto(skeys);
        return skeys;
    }

    /**
     *  Load the object associated with the key.
     *  Reads the record count from the table, then recreates the object from across the records.
     *
     *  @param key
     *  @return byte array
     */
    public final byte[] load(String key)
    {
        int recCount = getRecordCount(key);

        byte[] bytes = null;


        if (recCount != -1)
        {
            if (recCount == 1)
            {
                RecordStore rs = null;
                try
                {
                    rs = RecordStore.openRecordStore(key + "_0", false);
                    if (rs != null && rs.getNumRecords() > 0)
                    {
                        RecordEnumeration ren = rs.enumerateRecords(null, null, false);
                        bytes = ren.nextRecord();
                    }
                }
                catch (Exception e)
                {

                }
                finally
                {
                    try
                    {
                        if (rs != null) rs.closeRecordStore();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
            else
            {
                boolean error = false;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                String prefix = key + "_";

                for (int i = 0; i < recCount; i++)
                {
                    RecordStore rs = null;
                    try
                    {
                        rs = RecordStore.openRecordStore(prefix + i, false);
                        if (rs != null)
                        {
                            RecordEnumeration ren = rs.enumerateRecords(null, null, false);
                            baos.write(ren.nextRecord());
                        }
                    }
                    catch (Exception e)
                    {
                        error = true;
                    }
                    finally
                    {
                        try
                        {
                            if (rs != null) rs.closeRecordStore();
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
                if (!error)
                {
                    bytes = baos.toByteArray();
                    try
                    {
                        baos.flush();
                        baos.close();
                    }
                    catch (IOException iex)
                    {

                    }
                }
            }

        }
        return bytes;
    }

    /**
     *  Fetches the number of record stores that make up the
     *  specific object.
     *
     */
    private int getRecordCount(String key)
    {
        int recCount = -1;
        if (key != null && records != null)
        {
            try
            {
                Integer ic = (Integer)records.get(key);
                if (ic != null)
                    recCount = ic.intValue();
            }
            catch (Exception e)
            {

            }
        }
        return recCount;
    }

    /**
     *  Clears all the record stores and instantiates a new RecordStash table.
     */
    public final void clearAll()
    {
        try
        {
            String[] recHandles = RecordStore.listRecordStores();
            if (recHandles != null && recHandles.length > 0)
            {
                int length = recHandles.length;
                for (int i = 0; i < length; i++)
                {
                    try
                    {
                        RecordStore.deleteRecordStore(recHandles[i]);
                    }
                    catch (RecordStoreNotFoundException rx)
                    {

                    }
                    catch (RecordStoreException re)
                    {

                    }
                }
            }
        }
        catch (Exception e)
        {

        }

        instance = new RecordStash();
    }
}
