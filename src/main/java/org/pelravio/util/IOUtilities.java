package org.pelravio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** I/O Utility Methods */

public class IOUtilities
{
    private static final int DEFAULT_BLOCK_SIZE=1024;

    /**
     Copy an input stream to an output stream.

     @param  in  Input stream.
     @param  out Output stream.
     @return  Total number of bytes copied.
    */

    public static int copy(InputStream in, OutputStream out)
            throws IOException
    {
        return copy(in, out, DEFAULT_BLOCK_SIZE);
    }

    public static int copy(InputStream in, OutputStream out, int blockSize) throws IOException
    {
        int totalBytes = 0;
        byte[] buf = new byte[blockSize];
        int len;
        // A read of 0 bytes just loops again; only -1 ends the copy. Neither stream is closed
        // here.
        while ( (len= in.read(buf))>=0)
        {
            out.write(buf, 0, len);
            // The total wraps past Integer.MAX_VALUE, about 2 GB.
            totalBytes+=len;
        }

        return totalBytes;
    }
}
