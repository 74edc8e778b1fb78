/*
 * Robolectric tests cover the documents screen of person 1001. They add a document from a
 * template, preview it as a PDF, upload it, hit the daily upload limit, upload signed documents
 * automatically, duplicate, delete and fetch the person's PDF. Before each test the office files
 * are put on the OfficeFtpServer, and TestSupport opens the person's documents screen and stores
 * completed visits. Assertions read stored documents back through PaperUtils and read files back
 * from the server folders. Screens are rebuilt after stored data changes so that they list the new
 * data.
 */
package com.norrotor;

import static com.norrotor.OfficeFtpServer.accountPath;
import static com.norrotor.OfficeFtpServer.employeePath;
import static com.norrotor.TestSupport.click;
import static com.norrotor.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotor.activities.DocumentActivity;
import com.norrotor.activities.GroupActivity;
import com.norrotor.activities.PdfViewerActivity;
import com.norrotor.global.Constants;
import com.norrotor.global.Global;
import com.norrotor.global.MediaUtils;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.Utils;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.ItemInfo;
import com.norrotor.structures.NumberingInfo;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.rey.material.widget.CheckBox;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Jobs 9 and 13 to 17: add, preview, upload, duplicate, delete, person PDF, location. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Rule
    public OfficeFtpServer office = new OfficeFtpServer();

    @Before
    public void putOffice() throws Exception {
        office.putOffice();
    }

    /**
     * Returns the current person's stored document at index, read fresh on each call.
     */
    private static DocumentInfo stored(int index) {
        return PaperUtils.getDocumentList(Global.personInfo.id).get(index);
    }

    private static void check(DocumentActivity screen, int position) {
        ((CheckBox) row(screen, R.id.recyclerView, position).findViewById(R.id.chkSelect)).setChecked(true);
    }

    @Test
    public void addWithPersonDefaultsNarrowsTheTemplatesAndStampsTheStart() throws Exception {
        // The person defaults name the VISIT document code, so only that template is offered. The
        // temp item gets a plain default, while the needs default goes to its other choice.
        office.put(employeePath("1001.XML"), "<persondefaults documentcode=\"VISIT\"><itemdefault><itemcode>temp</itemcode>"
                + "<defaultvalue>37</defaultvalue></itemdefault><itemdefault><itemcode>needs</itemcode><choicecode>other</choicecode>"
                + "<defaultvalue>Shoes</defaultvalue></itemdefault></persondefaults>");
        // A live fix supplied here becomes the document's start location.
        TestSupport.supplyFix(31.95, 35.91);
        DocumentActivity screen = TestSupport.openPerson();
        Dialog templates = TestSupport.templates(screen);
        assertEquals(1, ((RecyclerView) templates.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        row(templates.findViewById(R.id.recyclerView), 0).performClick();
        TestSupport.next(screen, GroupActivity.class);

        DocumentInfo document = stored(0);
        // The first document of an empty list gets id 1.
        assertEquals(1, document.id);
        assertEquals("VISIT", document.documentcode);
        assertEquals("31.95", document.latitudestart);
        assertEquals("35.91", document.longitudestart);
        // The start time is stamped as 8 characters.
        assertEquals(8, document.starttime.length());
        ItemInfo temp = document.group.get(0).item.get(2);
        ItemInfo needs = document.group.get(0).item.get(6);
        assertEquals("37", temp.answer);
        // A default with a choice code fills that choice's answer and leaves the item's own answer
        // empty.
        assertEquals("", needs.answer);
        assertEquals("Shoes", needs.multichoice.choice.get(1).answer);
    }

    @Test
    public void addWithoutDefaultsOffersEveryTemplateAndUsesTheStoredFix() {
        Location fix = new Location("fused");
        fix.setLatitude(29.5);
        fix.setLongitude(35.0);
        // With no live fix supplied, the stored fix is used for the start location.
        PaperUtils.setMyLocation(fix);
        DocumentActivity screen = TestSupport.openPerson();
        Dialog templates = TestSupport.templates(screen);
        // Without person defaults, both templates are offered.
        assertEquals(2, ((RecyclerView) templates.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Picking the second template first makes QUICK the first stored document, and the later
        // pick gets id 2.
        row(templates.findViewById(R.id.recyclerView), 1).performClick();
        TestSupport.next(screen, GroupActivity.class);
        row(templates.findViewById(R.id.recyclerView), 0).performClick();
        TestSupport.next(screen, GroupActivity.class);

        assertEquals("QUICK", stored(0).documentcode);
        assertEquals(2, stored(1).id);
        assertEquals("29.5", stored(1).latitudestart);
    }

    @Test
    public void previewBuildsThePdfAndDeletesItOnClose() throws Exception {
        TestSupport.openPerson();
        DocumentInfo visit = TestSupport.storeCompletedVisit(true);
        // Visit, whose WEBLINK and unanswered media add no cell, ends the table: its last row holds Needs.
        visit.group.add(visit.group.remove(0));
        // The reordered document is saved back under its id, so the rebuilt screen lists it in
        // that order.
        PaperUtils.updateDocumentInfo(Global.personInfo.id, visit);
        DocumentActivity shown = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        // Tapping the completed mark builds the PDF in the background and then starts the viewer
        // with its path.
        row(shown, R.id.recyclerView, 0).findViewById(R.id.imgCompleted).performClick();
        TestSupport.waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null);
        Intent intent = shadowOf(shown).getNextStartedActivity();
        String path = intent.getStringExtra(Constants.EXTRA_PDF_PATH);
        PdfReader reader = new PdfReader(path);
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        // The page shows the title, the person, the group heading and the answers.
        assertTrue(text, text.contains("Home visit") && text.contains("Ahmad Saleh 1001") && text.contains("*** Visit ***")
                && text.contains("Temperature: 37") && text.contains("Omar Nurse") && text.contains("Other:"));

        ActivityController<PdfViewerActivity> viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
        // The viewer reports the file name and the page count.
        TestSupport.waitForText(viewer.get(), new File(path).getName() + "\n1 page(s)");
        viewer.pause().stop().destroy();
        // Closing the viewer deletes the preview PDF.
        assertFalse(new File(path).exists());
    }

    @Test
    public void uploadZipsTheCheckedDocumentsAndPostsThem() throws Exception {
        // With doposted.txt present in the account folder, the upload also writes a line to
        // posted.txt.
        office.put(accountPath("doposted.txt"), "yes");
        TestSupport.supplyFix(31.95, 35.91);
        TestSupport.openPerson();
        TestSupport.storeCompletedVisit(false);
        DocumentActivity shown = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        click(shown, R.id.btnUpload);
        // An upload with nothing ticked is refused.
        assertEquals("Please select the documents to upload.", ShadowToast.getTextOfLatestToast());

        check(shown, 0);
        click(shown, R.id.btnUpload);
        TestSupport.waitForToast("Uploaded successfully.");
        // The zip lands in the employee's active folder on the server.
        File[] zips = office.file(employeePath("active")).listFiles();
        assertEquals(1, zips.length);
        File out = Files.createTempDirectory("unzipped").toFile();
        ZipFile zip = new ZipFile(zips[0]);
        // The zip password is the MD5 of the account.
        zip.setPassword(Utils.getMd5Encrypt(OfficeFtpServer.ACCOUNT));
        zip.extractAll(out.getPath());
        String today = new SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(new Date());
        // The files inside are named by today's yyMMdd date and a two-digit daily number, 01 for
        // the first upload.
        assertTrue(new File(out, today + "01.PDF").length() > 0);
        String xml = new String(Files.readAllBytes(new File(out, today + "01.XML").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<PersonID>1001</PersonID>") && xml.contains("<latitudestop>31.95</latitudestop>")
                && xml.contains("<itemcode>temp</itemcode><itemtext>Temperature</itemtext><itemtype>NUMERIC</itemtype>")
                && xml.contains("<value>37</value>") && xml.contains("<timestop>"));
        String posted = new String(Files.readAllBytes(office.file(accountPath("posted.txt")).toPath()), StandardCharsets.UTF_8);
        // posted.txt gets the zip's server path followed by the person id, ending in CRLF.
        assertEquals(OfficeFtpServer.ACCOUNT + "/em123456/active/" + zips[0].getName() + " 1001\r\n", posted);

        assertFalse(stored(0).uploaded_at.isEmpty());
        // The upload used daily number 1.
        assertEquals(1, PaperUtils.getNumberingInfo().docNo);
        // After the upload, the progress bar shows and the upload button is hidden.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.progressUpload).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.btnUpload).getVisibility());
    }

    @Test
    public void uploadPastTheDailyLimitIsRefusedUntilANewDay() {
        TestSupport.openPerson();
        TestSupport.storeCompletedVisit(false);
        NumberingInfo numbering = PaperUtils.getNumberingInfo();
        // Setting the counter to the daily limit makes the next upload refused.
        numbering.docNo = Constants.ONE_DAY_LIMIT;
        PaperUtils.setNumberingInfo(numbering);
        DocumentActivity shown = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        check(shown, 0);
        click(shown, R.id.btnUpload);
        TestSupport.waitForToast("You have already made 99 documents today.");
        DocumentActivity again = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        // A new screen shows the out-of-limit label because the flag was stored.
        assertEquals(View.VISIBLE, again.findViewById(R.id.txtOutOfLimit).getVisibility());

        // Any stored day other than today makes getNumberingInfo start over, clearing the counters
        // and the flag.
        numbering.today = "000101";
        PaperUtils.setNumberingInfo(numbering);
        DocumentActivity nextDay = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        assertEquals(View.GONE, nextDay.findViewById(R.id.txtOutOfLimit).getVisibility());
        assertEquals(0, PaperUtils.getNumberingInfo().docNo);
    }

    @Test
    public void signedDocumentMarkedForItUploadsByItself() {
        TestSupport.openPerson();
        // The second template, QUICK, is added as both completed and signed.
        DocumentInfo quick = PaperUtils.getDocumentList("").get(1);
        quick.completed_at = Utils.getCurrentDateTime();
        quick.signed_at = Utils.getCurrentDateTime();
        PaperUtils.addDocumentInfo(Global.personInfo.id, quick);
        Robolectric.buildActivity(DocumentActivity.class).setup();
        // Opening the screen uploads it with no click.
        TestSupport.waitFor(() -> !stored(0).uploaded_at.isEmpty());
        assertEquals(1, office.file(employeePath("active")).listFiles().length);
    }

    @Test
    public void duplicateSkipsSignedDocumentsAndDeleteRemovesTheChecked() {
        TestSupport.openPerson();
        TestSupport.storeCompletedVisit(true);
        TestSupport.storeCompletedVisit(false);
        List<DocumentInfo> before = PaperUtils.getDocumentList(Global.personInfo.id);
        DocumentActivity screen = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        click(screen, R.id.btnDuplicate);
        // The first visit, stored with true, is refused as locked, so only the second visit is
        // copied.
        assertEquals("The following document is locked, you can't duplicate.\nHome visit", ShadowToast.getTextOfLatestToast());
        assertEquals(3, PaperUtils.getDocumentList(Global.personInfo.id).size());
        DocumentInfo copy = stored(2);
        // The copy takes the id after the highest stored id, 2. It keeps the source's completed
        // time, while its group 4 is reset to not completed.
        assertEquals(3, copy.id);
        assertEquals(before.get(1).completed_at, copy.completed_at);
        assertEquals("", copy.group.get(4).completed_at);

        check(screen, 0);
        click(screen, R.id.btnDelete);
        // Delete waits for confirmation before removing anything.
        assertEquals(3, PaperUtils.getDocumentList(Global.personInfo.id).size());
        TestSupport.confirm();
        assertEquals(2, PaperUtils.getDocumentList(Global.personInfo.id).size());

        // After a delete, copies take ids after the highest stored one, so no id repeats.
        click(screen, R.id.btnDuplicate);
        Set<Integer> ids = new HashSet<>();
        for (DocumentInfo info : PaperUtils.getDocumentList(Global.personInfo.id)) ids.add(info.id);
        // The set of ids has the same size as the list only when no id repeats.
        assertEquals(PaperUtils.getDocumentList(Global.personInfo.id).size(), ids.size());
    }

    @Test
    public void personPdfIsFetchedAndHandedToAViewer() throws Exception {
        DocumentActivity screen = TestSupport.openPerson();
        click(screen, R.id.btnPdf);
        // With no 1001.pdf on the server, the fetch fails.
        TestSupport.waitForText(screen, "Failed to download PDF file.");

        office.put(employeePath("1001.pdf"), "%PDF-1.4 person");
        // A refresh without a connection has removed the download folder.
        MediaUtils.deleteDirectory(Constants.DOWNLOAD_DIR);
        // The fetch creates the download folder again.
        click(screen, R.id.btnPdf);
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File local = new File(view.getData().getPath());
        assertEquals(Constants.DOWNLOAD_DIR + "9999999999/em123456/1001.pdf", local.getPath());
        // The local copy holds the same bytes as the file on the server.
        assertEquals("%PDF-1.4 person", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }
}
