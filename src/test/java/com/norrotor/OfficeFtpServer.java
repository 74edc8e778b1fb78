package com.norrotor;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norrotor.global.PaperUtils;
import com.norrotor.global.Utils;
import com.norrotor.structures.SettingsInfo;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * The office: an FTP server on 127.0.0.1 port 21 over a fresh folder tree, and the settings that
 * point the app at it, stored as the Settings screen stores them.
 */
public class OfficeFtpServer extends ExternalResource {
    /**
     * Each constant is used both in the stored settings and in the server paths, so changing one
     * value changes both together.
     */
    public static final String FOLDER = "ossrem";
    public static final String ACCOUNT = "9999999999";
    public static final String EMPLOYEE = "em123456";
    public static final String EMPLOYEE_NUMBER = "123456";
    public static final String USER = "ftpuser";
    public static final String PASSWORD = "ftp-secret";

    /**
     * Assigned anew in before, so files never carry over between tests; it is null until the rule
     * has started.
     */
    public File root;
    private FtpServer mServer;

    @Override
    protected void before() throws Exception {
        root = Files.createTempDirectory("office").toFile();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // The fixed port must be free when the rule starts, or starting the server fails and the
        // test does not run.
        listenerFactory.setPort(21);
        serverFactory.addListener("default", listenerFactory.createListener());
        // The properties user manager starts with no users, and the one user saved below has write
        // permission so the app can upload into root.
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
        // Only the server is stopped; the temporary folders stay on disk.
        mServer.stop();
    }

    /**
     * Static, so the settings can be stored again without restarting the server; it returns the
     * same object it stored.
     */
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
        // A child path that starts with "/" still resolves under root: file("/ossrem/x") is
        // root/ossrem/x.
        return new File(root, path);
    }

    public File put(String path, byte[] content) throws Exception {
        File file = file(path);
        // Missing parent folders are created, so a path of any depth can be written in one call;
        // an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public File put(String path, String content) throws Exception {
        return put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each line is a name padded to 30 columns followed by a field: "1001", a number with a space
     * inside, a non-numeric field, and finally a line of 10 characters, shorter than the name
     * columns; every line ends in CRLF.
     */
    public static final String PERSONS = pad("Ahmad Saleh") + "1001\r\n" + pad("Lina Haddad") + " 10 02\r\n"
            + pad("Omar Nurse") + "xxxxxxxxxxxxxxx\r\nshort line\r\n";
    public static final String MESSAGES = "Staff meeting on Monday at 9.\r\nnot shown\r\nBring the new forms.\r\n";

    private static String pad(String name) {
        // %-30s left-aligns and pads with spaces: "Ahmad Saleh" has 11 characters and gains 19
        // spaces. A name longer than 30 characters is not cut.
        return String.format(Locale.ENGLISH, "%-30s", name);
    }

    /** The templates (docset.xml with encryption on), their image, and the persons zip. */
    public void putOffice() throws Exception {
        try (InputStream docset = getClass().getResourceAsStream("docset.xml")) {
            // docset.xml is a test resource loaded next to this class and copied as raw bytes into
            // the employee folder.
            put(employeePath("docset.xml"), docset.readAllBytes());
        }
        // body.png is a 40 by 30 plain yellow PNG kept at account level, not in the employee
        // folder.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        put(accountPath("body.png"), png.toByteArray());
        // The zip password is Utils.getMd5Encrypt of ACCOUNT; a test can call putPersonsZip itself
        // with another password or other content.
        putPersonsZip(Utils.getMd5Encrypt(ACCOUNT), PERSONS, MESSAGES);
        // Creates an empty "active" directory inside the employee folder.
        file(employeePath("active")).mkdirs();
    }

    /** The employee's zip, AES-encrypted with the password, holding PERSONS.TXT and MESSAGES.TXT. */
    public void putPersonsZip(String password, String persons, String messages) throws Exception {
        // The entry files are first written to a new temporary folder, because zip4j adds files
        // from disk under their file names.
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = file(employeePath(EMPLOYEE_NUMBER + ".zip"));
        zip.getParentFile().mkdirs();
        // Deleting any earlier zip first means the archive holds only the two entries written
        // below, whatever a previous call left.
        zip.delete();
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        // Both entries use the same parameters, so each is deflated and AES-256 encrypted with the
        // one password.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        parameters.setPassword(password);
        ZipFile zipFile = new ZipFile(zip);
        for (String[] entry : new String[][]{{"PERSONS.TXT", persons}, {"MESSAGES.TXT", messages}}) {
            File file = new File(dir, entry[0]);
            Files.write(file.toPath(), entry[1].getBytes(StandardCharsets.UTF_8));
            zipFile.addFile(file, parameters);
        }
    }

    /** "/ossrem/9999999999/em123456/" followed by the name. */
    public static String employeePath(String name) {
        // For example, employeePath("123456.zip") gives "/ossrem/9999999999/em123456/123456.zip".
        return "/" + FOLDER + "/" + ACCOUNT + "/" + EMPLOYEE + "/" + name;
    }

    /** "/ossrem/9999999999/" followed by the name. */
    public static String accountPath(String name) {
        // For example, accountPath("body.png") gives "/ossrem/9999999999/body.png".
        return "/" + FOLDER + "/" + ACCOUNT + "/" + name;
    }
}
