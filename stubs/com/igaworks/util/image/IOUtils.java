// Stand-in for the IGAWorks SDK's stream utility (com.igaworks.util.image.IOUtils).
package com.igaworks.util.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        for (int n; (n = in.read(buffer)) != -1; count += n) out.write(buffer, 0, n);
        return count;
    }
}
