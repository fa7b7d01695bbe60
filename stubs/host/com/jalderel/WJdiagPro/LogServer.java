// Host part for running on this machine: the log server the app uploads its communication log to,
// Apache FtpServer on 127.0.0.1:21 with one account taken from the settings the app reads
// (wjdiag.log.user, wjdiag.log.password); the files land in target/log-server.
package com.jalderel.WJdiagPro;

import java.io.File;
import java.util.Collections;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class LogServer {
    static final File FOLDER = new File("target/log-server");
    private static FtpServer server;

    /** Starts the server once for this run. */
    static synchronized void start() throws FtpException {
        if (server != null) return;
        FOLDER.mkdirs();
        BaseUser user = new BaseUser();
        user.setName(System.getProperty("wjdiag.log.user"));
        user.setPassword(System.getProperty("wjdiag.log.password"));
        user.setHomeDirectory(FOLDER.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
    }
}
