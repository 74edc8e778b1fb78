package com.norrotor;

import com.norrotor.global.PaperUtils;
import com.norrotor.structures.SettingsInfo;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The office: an FTP server on 127.0.0.1 port 21 over a fresh folder tree, and the settings that
 * point the app at it, stored as the Settings screen stores them.
 */
public class OfficeFtpServer extends ExternalResource {
    public static final String FOLDER = "ossrem";
    public static final String ACCOUNT = "9999999999";
    public static final String EMPLOYEE = "em123456";
    public static final String EMPLOYEE_NUMBER = "123456";
    public static final String USER = "ftpuser";
    public static final String PASSWORD = "ftp-secret";

    public File root;
    private FtpServer mServer;

    @Override
    protected void before() throws Exception {
        root = Files.createTempDirectory("office").toFile();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(21);
        serverFactory.addListener("default", listenerFactory.createListener());
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        serverFactory.getUserManager().save(user);
        mServer = serverFactory.createServer();
        mServer.start();
        storeSettings();
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    public static SettingsInfo storeSettings() {
        SettingsInfo settings = new SettingsInfo();
        settings.ftp_server_ip = "127.0.0.1";
        settings.ftp_user_name = USER;
        settings.ftp_user_password = PASSWORD;
        settings.ftp_folder_name = FOLDER;
        settings.account = ACCOUNT;
        settings.employee = EMPLOYEE;
        settings.employee_number = EMPLOYEE_NUMBER;
        PaperUtils.setSettingsInfo(settings);
        return settings;
    }

    /** A file on the server; the path is under the FTP root, as "/ossrem/..." */
    public File file(String path) {
        return new File(root, path);
    }

    public File put(String path, byte[] content) throws Exception {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public File put(String path, String content) throws Exception {
        return put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** "/ossrem/9999999999/em123456/" followed by the name. */
    public static String employeePath(String name) {
        return "/" + FOLDER + "/" + ACCOUNT + "/" + EMPLOYEE + "/" + name;
    }

    /** "/ossrem/9999999999/" followed by the name. */
    public static String accountPath(String name) {
        return "/" + FOLDER + "/" + ACCOUNT + "/" + name;
    }
}
