package com.norrotor;

import static com.norrotor.OfficeFtpServer.accountPath;
import static com.norrotor.OfficeFtpServer.employeePath;
import static com.norrotor.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotor.activities.DocumentActivity;
import com.norrotor.activities.MainActivity;
import com.norrotor.global.Constants;
import com.norrotor.global.Global;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.Utils;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.SettingsInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** Jobs 6 to 8: download, refresh, sync check, the person list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public OfficeFtpServer office = new OfficeFtpServer();

    @Test
    public void downloadBringsTemplatesImagesPersonsAndMessages() throws Exception {
        office.putOffice();
        MainActivity main = TestSupport.openMain().get();
        TestSupport.waitForAlert("Staff meeting on Monday at 9.\nBring the new forms.");

        List<DocumentInfo> templates = PaperUtils.getDocumentList("");
        assertEquals(2, templates.size());
        assertEquals("Home visit", templates.get(0).documentname);
        assertEquals("Low", templates.get(0).group.get(0).item.get(5).combochoice.choice.get(0).choicetext);
        assertTrue(PaperUtils.isNeedMd5Encrypt());
        assertEquals(2, PaperUtils.getPendingWait());
        assertTrue(PaperUtils.getDuplication());
        assertTrue(new File(Constants.DOWNLOAD_DIR + OfficeFtpServer.ACCOUNT + "/body.png").length() > 0);

        assertEquals("Omar Nurse", PaperUtils.getEmployeeName());
        assertEquals(2, PaperUtils.getPersonList().size());
        assertEquals("1002", PaperUtils.getPersonList().get(1).id);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnMessage).getVisibility());
    }

    @Test
    public void accountDocsetWithSingleElementsAndPlainPassword() throws Exception {
        office.put(accountPath("docset.xml"), "<docset><document documentcode=\"ONE\" documentname=\"One\">"
                + "<group><grouptitle>G</grouptitle><item><itemcode>m</itemcode><itemfilename>charts/m.png</itemfilename><multichoice><choice>"
                + "<choicecode>c</choicecode><choicetext>C</choicetext></choice></multichoice></item></group>"
                + "</document></docset>");
        office.put(accountPath("charts/m.png"), "chart");
        office.putPersonsZip(OfficeFtpServer.ACCOUNT, OfficeFtpServer.PERSONS, "");
        MainActivity main = TestSupport.openMain().get();
        assertTrue(new File(Constants.DOWNLOAD_DIR + OfficeFtpServer.ACCOUNT + "/charts/m.png").exists());

        DocumentInfo template = PaperUtils.getDocumentList("").get(0);
        assertEquals("ONE", template.documentcode);
        assertEquals("C", template.group.get(0).item.get(0).multichoice.choice.get(0).choicetext);
        assertFalse(PaperUtils.isNeedMd5Encrypt());
        assertEquals(10, PaperUtils.getPendingWait());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.btnMessage).getVisibility());
    }

    @Test
    public void downloadErrorsAreShown() throws Exception {
        PaperUtils.setIsNotFirstRun(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForText(main, "Failed to download the DOCSET.XML.");

        office.putOffice();
        office.file(employeePath("123456.zip")).delete();
        click(main, R.id.btnRefresh);
        TestSupport.waitForText(main, "Not found the 123456.zip");

        office.putPersonsZip("wrong", OfficeFtpServer.PERSONS, "");
        click(main, R.id.btnRefresh);
        TestSupport.waitForText(main, "Wrong unzip password.");

        SettingsInfo settings = PaperUtils.getSettingsInfo();
        settings.account = "99999";
        PaperUtils.setSettingsInfo(settings);
        click(main, R.id.btnRefresh);
        TestSupport.waitForAlert("Invalid account info.\nPlease check the settings.");

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(main, R.id.btnRefresh);
        TestSupport.waitForText(main, "No Internet connection.");
        assertFalse(PaperUtils.isDownloaded());
    }

    @Test
    public void refreshAndSyncFileDownloadAgain() throws Exception {
        office.putOffice();
        ActivityController<MainActivity> controller = TestSupport.openMain();
        MainActivity main = controller.get();
        office.putPersonsZip(Utils.getMd5Encrypt(OfficeFtpServer.ACCOUNT), OfficeFtpServer.PERSONS.replace("Ahmad Saleh", "Ahmad Saleem")
                + String.format(Locale.ENGLISH, "%-30s1003\r\n", "Sara Odeh"), "");
        main.findViewById(R.id.btnRefresh).performClick();
        // The rows on screen change only when the download ends on the main thread.
        for (long end = System.currentTimeMillis() + 20000; PaperUtils.getPersonList().size() != 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Ahmad Saleem", PaperUtils.getPersonList().get(0).name);

        office.putPersonsZip(Utils.getMd5Encrypt(OfficeFtpServer.ACCOUNT), OfficeFtpServer.PERSONS, "");
        controller.pause().resume();
        TestSupport.idle(1000);
        assertEquals("Ahmad Saleem", PaperUtils.getPersonList().get(0).name);

        office.put(employeePath("syncpers.txt"), "sync");
        controller.pause().resume();
        TestSupport.waitFor(() -> PaperUtils.getPersonList().get(0).name.equals("Ahmad Saleh"));
        assertFalse(office.file(employeePath("syncpers.txt")).exists());

        // Back from Settings with OK, its download stands for the sync check, and only one runs.
        office.put(employeePath("syncpers.txt"), "sync");
        office.putPersonsZip(Utils.getMd5Encrypt(OfficeFtpServer.ACCOUNT), OfficeFtpServer.PERSONS.replace("Lina", "Lena"), "");
        click(main, R.id.btnSetting);
        controller.pause();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        controller.resume();
        TestSupport.waitFor(() -> PaperUtils.getPersonList().get(1).name.equals("Lena Haddad"));
        assertTrue(office.file(employeePath("syncpers.txt")).exists());
    }

    @Test
    public void personListLogoutBackAndOpenAPerson() throws Exception {
        office.putOffice();
        MainActivity main = TestSupport.openMain().get();

        TestSupport.row(main, R.id.recyclerView, 1).performClick();
        TestSupport.next(main, DocumentActivity.class);
        assertEquals("Lina Haddad", Global.personInfo.name);

        main.onBackPressed();
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(again, R.id.btnLogout);
        assertFalse(again.isFinishing());
        TestSupport.confirm();
        assertTrue(again.isFinishing());
    }
}
