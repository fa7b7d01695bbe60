// Stand-in: a thin adapter under the name the app imports, handing on to commons-net's FTPClient.
package org.apache.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import org.apache.commons.net.ftp.FTPClient;

public class b extends FTPClient {
    public void a(InetAddress host, int port) throws IOException {
        connect(host, port);
    }

    public boolean b(String user, String password) throws IOException {
        return login(user, password);
    }

    public boolean b(int fileType, int format) throws IOException {
        return setFileType(fileType, format);
    }

    public boolean a(String remote, InputStream local) throws IOException {
        return storeFile(remote, local);
    }
}
