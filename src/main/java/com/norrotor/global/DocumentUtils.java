package com.norrotor.global;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.norrotor.BuildConfig;
import com.norrotor.structures.ChoiceInfo;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.GroupInfo;
import com.norrotor.structures.ItemInfo;
import com.norrotor.structures.NumberingInfo;
import com.norrotor.structures.SettingsInfo;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.net.ftp.FTPClient;

public class DocumentUtils{
    private static final int COL_CNT = 3;
    private static final Font fontWhite2Normal = FontFactory.getFont("Arial", 2, Font.NORMAL, BaseColor.WHITE);
    private static final Font fontBlack12Normal = FontFactory.getFont("Arial", 12, Font.NORMAL, BaseColor.BLACK);
    private static final Font fontBlack12Bold = FontFactory.getFont("Arial", 12, Font.BOLD, BaseColor.BLACK);
    private static final Font fontBlack14Bold = FontFactory.getFont("Arial", 14, Font.BOLD, BaseColor.BLACK);
    private static final Font fontBlack18Bold = FontFactory.getFont("Arial", 18, Font.BOLD, BaseColor.BLACK);

    private static List<String> mFileList = new ArrayList<>();
    private static List<ItemInfo> mSignatureList = new ArrayList<>();

    public static String previewPdf(DocumentInfo doc) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String fileName = String.format(Locale.ENGLISH, "%s.pdf", timeStamp);
        doc.strPDFFileName = fileName;
        if (createPDF(doc, fileName, true)) {
            return Constants.PREVIEW_DIR + fileName;
        }
        return null;
    }

    public static String doUpload(List<DocumentInfo> documents, SettingsInfo settingsInfo) {
        String fileName, zipFileName;
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_YYMMDD, Locale.ENGLISH);
        String today = sdf.format(date);
        String result = "No documents to upload.";

        NumberingInfo numberingInfo = PaperUtils.getNumberingInfo();
        if (numberingInfo.docNo >= Constants.ONE_DAY_LIMIT) {
            PaperUtils.setIsOutOfLimit(true);
            return String.format(Locale.ENGLISH, "You have already made %d documents today.", Constants.ONE_DAY_LIMIT);
        }

        if (documents.size() > 0) {
            mFileList.clear();
            int index = 1;
            for (DocumentInfo info: documents) {
                fileName = String.format(Locale.ENGLISH, "%s%02d.XML", today, index);
                String pdfFileName = String.format(Locale.ENGLISH, "%s%02d.PDF", today, index);
                SimpleDateFormat sdFrm = new SimpleDateFormat(Constants.DATE_YYYY_MM_DD, Locale.ENGLISH);
                date = new Date();
                String todayStr = sdFrm.format(date);
                info.strDocumentDate= todayStr;

                info.strXMLFileName = fileName;
                info.strPDFFileName = pdfFileName;
                if (createPDF(info, pdfFileName, false)) {
                    mFileList.add(Constants.UPLOAD_DIR + pdfFileName);
                }
                String xmlContent = makeXMLFile(info, settingsInfo.employee_number);
                writeStringAsFile(xmlContent, fileName);
                mFileList.add(Constants.UPLOAD_DIR + fileName);
                index++;
            }
            zipFileName = String.format(Locale.ENGLISH, "%s%s_%s_%02d.zip", Constants.UPLOAD_DIR, settingsInfo.employee_number, today, numberingInfo.docNo);
            String pass = PaperUtils.isNeedMd5Encrypt() ? Utils.getMd5Encrypt(settingsInfo.account) : settingsInfo.employee_number;
            if (createZipFile(zipFileName, pass)) {
                //upload via FTP
                result = uploadFileToFTP(zipFileName, settingsInfo);
            }
            if (TextUtils.isEmpty(result)) {
                //Increase document number
                numberingInfo.docNo++;
                numberingInfo.signatureNo = 0;
                numberingInfo.pictureNo = 0;
                numberingInfo.snapshotNo = 0;
                numberingInfo.voiceNo = 0;
                numberingInfo.videoNo = 0;
                PaperUtils.setNumberingInfo(numberingInfo);
                for (DocumentInfo docInfo: documents) {
                    docInfo.uploaded_at = Utils.getCurrentDateTime();
                    PaperUtils.updateDocumentInfo(Global.personInfo.id, docInfo);
                }
            }
        }
        return result;
    }

    private static String makeXMLFile(DocumentInfo info, String employeeID) {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<person>");
        xmlBuilder.append("<PersonID>");
        xmlBuilder.append(Global.personInfo.id);
        xmlBuilder.append("</PersonID>");
        xmlBuilder.append("<PersonName>");
        xmlBuilder.append(Global.personInfo.name);
        xmlBuilder.append("</PersonName>");
        xmlBuilder.append("<EmployeeID>").append(employeeID).append("</EmployeeID>");
        xmlBuilder.append("<appversion>").append(BuildConfig.VERSION_NAME).append("</appversion>");
        xmlBuilder.append("<devicetype>").append("Android OS: ").append(Build.VERSION.RELEASE).append(", Model: ").append(Utils.getDeviceName()).append("</devicetype>");
        xmlBuilder.append("<document>");
        xmlBuilder.append("<documentcode>").append(info.documentcode).append("</documentcode>");
        xmlBuilder.append("<documentname>").append(info.documentname).append("</documentname>");
        xmlBuilder.append("<documentdate>").append(info.strDocumentDate).append("</documentdate>");

        if (!TextUtils.isEmpty(info.signed_at)) {
            String[] signed_parts = info.signed_at.split(" ");
            if (signed_parts.length > 1) {
                xmlBuilder.append("<docsigndate>").append(Utils.convertDateFormat(signed_parts[0])).append("</docsigndate>");
                xmlBuilder.append("<docsigntime>").append(signed_parts[1]).append("</docsigntime>");
            }
        }

        if (!TextUtils.isEmpty(info.latitudestart)) {
            if (info.latitudestart.equalsIgnoreCase("True")) {
                xmlBuilder.append("<latitudestart>").append("NULL").append("</latitudestart>");
            } else {
                xmlBuilder.append("<latitudestart>").append(info.latitudestart).append("</latitudestart>");
            }
        }
        if (!TextUtils.isEmpty(info.longitudestart)) {
            if (info.longitudestart.equalsIgnoreCase("True")) {
                xmlBuilder.append("<longitudestart>").append("NULL").append("</longitudestart>");
            } else {
                xmlBuilder.append("<longitudestart>").append(info.longitudestart).append("</longitudestart>");
            }
        }
        if (info.starttime.length() == 8) {
            xmlBuilder.append("<starttime>").append(info.starttime).append("</starttime>");
        }

        if (!TextUtils.isEmpty(info.latitudestop)) {
            if (info.latitudestop.equalsIgnoreCase("True")) {
                xmlBuilder.append("<latitudestop>").append("NULL").append("</latitudestop>");
            } else {
                xmlBuilder.append("<latitudestop>").append(info.latitudestop).append("</latitudestop>");
            }
        }
        if (!TextUtils.isEmpty(info.longitudestop)) {
            if (info.longitudestop.equalsIgnoreCase("True")) {
                xmlBuilder.append("<longitudestop>").append("NULL").append("</longitudestop>");
            } else {
                xmlBuilder.append("<longitudestop>").append(info.longitudestop).append("</longitudestop>");
            }
        }

        if (info.timestop.length() == 8) {
            xmlBuilder.append("<timestop>").append(info.timestop).append("</timestop>");
        }
        if (info.startstopvalue > 0) {
            xmlBuilder.append("<startstopvalue>").append(Utils.parseElapsedTime(info.startstopvalue)).append("</startstopvalue>");
        }

        for (GroupInfo group: info.group) {
            xmlBuilder.append("<group>");
            xmlBuilder.append("<groupcode>");
            xmlBuilder.append(group.groupcode);
            xmlBuilder.append("</groupcode>");

            xmlBuilder.append("<groupname>");
            xmlBuilder.append(group.groupname);
            xmlBuilder.append("</groupname>");

            xmlBuilder.append("<grouptitle>");
            xmlBuilder.append(group.grouptitle);
            xmlBuilder.append("</grouptitle>");

            if (!TextUtils.isEmpty(group.grouprequired)) {
                xmlBuilder.append("<grouprequired>");
                xmlBuilder.append(group.grouprequired);
                xmlBuilder.append("</grouprequired>");
            }

            for (ItemInfo item: group.item) {
                if (!TextUtils.isEmpty(item.answer) && (item.itemtype.equalsIgnoreCase("PICTURE") ||
                        item.itemtype.equalsIgnoreCase("SNAPSHOT") ||
                        item.itemtype.equalsIgnoreCase("VIDEORECORD") ||
                        item.itemtype.equalsIgnoreCase("VOICERECORD") ||
                        item.itemtype.equalsIgnoreCase("SIGNATURE") ||
                        item.itemtype.equalsIgnoreCase("OCRTEXT"))) {

                    if (item.itemtype.equalsIgnoreCase("OCRTEXT")) {
                        String[] parts = item.itemfilename.split("/");
                        if (parts.length > 0) {
                            item.itemfilename = parts[parts.length-1];
                        }
                    } else {
                        String[] parts = item.answer.split("/");
                        if (parts.length > 0) {
                            item.answer= parts[parts.length-1];
                            item.itemfilename = item.answer;
                        }
                    }
                }
                xmlBuilder.append("<item>");

                xmlBuilder.append("<itemcode>");
                xmlBuilder.append(item.itemcode);
                xmlBuilder.append("</itemcode>");

                xmlBuilder.append("<itemtext>");
                xmlBuilder.append(item.itemtext);
                xmlBuilder.append("</itemtext>");

                if (!TextUtils.isEmpty(item.itemrequired)) {
                    xmlBuilder.append("<itemrequired>");
                    xmlBuilder.append(item.itemrequired);
                    xmlBuilder.append("</itemrequired>");
                }

                if (!TextUtils.isEmpty(item.itemtype)) {
                    xmlBuilder.append("<itemtype>");
                    xmlBuilder.append(item.itemtype);
                    xmlBuilder.append("</itemtype>");
                }

                if (!TextUtils.isEmpty(item.itemmin)) {
                    xmlBuilder.append("<itemmin>");
                    xmlBuilder.append(item.itemmin);
                    xmlBuilder.append("</itemmin>");
                }

                if (!TextUtils.isEmpty(item.itemmax)) {
                    xmlBuilder.append("<itemmax>");
                    xmlBuilder.append(item.itemmax);
                    xmlBuilder.append("</itemmax>");
                }

                if (!TextUtils.isEmpty(item.itemXaxis)) {
                    xmlBuilder.append("<itemXaxis>");
                    xmlBuilder.append(item.itemXaxis);
                    xmlBuilder.append("</itemXaxis>");
                }

                if (!TextUtils.isEmpty(item.itemYaxis)) {
                    xmlBuilder.append("<itemYaxis>");
                    xmlBuilder.append(item.itemYaxis);
                    xmlBuilder.append("</itemYaxis>");
                }

                if (!TextUtils.isEmpty(item.itemwidth)) {
                    xmlBuilder.append("<itemwidth>");
                    xmlBuilder.append(item.itemwidth);
                    xmlBuilder.append("</itemwidth>");
                }

                if (!TextUtils.isEmpty(item.itemhight)) {
                    xmlBuilder.append("<itemhight>");
                    xmlBuilder.append(item.itemhight);
                    xmlBuilder.append("</itemhight>");
                }

                if (!TextUtils.isEmpty(item.PrintPerson)) {
                    xmlBuilder.append("<PrintPerson>");
                    xmlBuilder.append(item.PrintPerson);
                    xmlBuilder.append("</PrintPerson>");
                }

                if (!TextUtils.isEmpty(item.PrintEmployee)) {
                    xmlBuilder.append("<PrintEmployee>");
                    xmlBuilder.append(item.PrintEmployee);
                    xmlBuilder.append("</PrintEmployee>");
                }

                if (!TextUtils.isEmpty(item.PrintDate)) {
                    xmlBuilder.append("<PrintDate>");
                    xmlBuilder.append(item.PrintDate);
                    xmlBuilder.append("</PrintDate>");
                }
                if (!TextUtils.isEmpty(item.itemfilename)) {
                    xmlBuilder.append("<itemfilename>");
                    xmlBuilder.append(item.itemfilename);
                    xmlBuilder.append("</itemfilename>");
                }
                if (!TextUtils.isEmpty(item.answer)) {
                    xmlBuilder.append("<value>");
                    xmlBuilder.append(item.answer);
                    xmlBuilder.append("</value>");
                }
                if (!TextUtils.isEmpty(item.signername)) {
                    xmlBuilder.append("<signername>");
                    xmlBuilder.append(item.signername);
                    xmlBuilder.append("</signername>");
                }
                if (!TextUtils.isEmpty(item.nosignature)) {
                    xmlBuilder.append("<nosignature>");
                    xmlBuilder.append(item.isNoSignActive ? "True" : "False");
                    xmlBuilder.append("</nosignature>");
                }

                if (item.multichoice != null && !item.multichoice.choice.isEmpty()) {
                    for (ChoiceInfo choiceInfo: item.multichoice.choice) {
                        if (choiceInfo.choicetype.equalsIgnoreCase("BOOLEAN") &&
                                TextUtils.isEmpty(choiceInfo.answer)) {
                            choiceInfo.answer = "FALSE";
                        }
                        xmlBuilder.append("<multichoice>");
                        xmlBuilder.append("<choicecode>");
                        xmlBuilder.append(choiceInfo.choicecode);
                        xmlBuilder.append("</choicecode>");
                        xmlBuilder.append("<choicetype>");
                        xmlBuilder.append(choiceInfo.choicetype);
                        xmlBuilder.append("</choicetype>");
                        xmlBuilder.append("<choicetext>");
                        xmlBuilder.append(choiceInfo.choicetext);
                        xmlBuilder.append("</choicetext>");
                        xmlBuilder.append("<value>");
                        xmlBuilder.append(choiceInfo.answer);
                        xmlBuilder.append("</value>");
                        xmlBuilder.append("</multichoice>");
                    }
                }
                if (!TextUtils.isEmpty(item.docsigndate)) {
                    xmlBuilder.append("<docsigndate>");
                    xmlBuilder.append(item.docsigndate);
                    xmlBuilder.append("</docsigndate>");
                }
                if (!TextUtils.isEmpty(item.docsigntime)) {
                    xmlBuilder.append("<docsigntime>");
                    xmlBuilder.append(item.docsigntime);
                    xmlBuilder.append("</docsigntime>");
                }
                if (!TextUtils.isEmpty(item.latitudestop)) {
                    if (item.latitudestop.equalsIgnoreCase("True")) {
                        xmlBuilder.append("<latitudestop>").append("NULL").append("</latitudestop>");
                    } else {
                        xmlBuilder.append("<latitudestop>").append(item.latitudestop).append("</latitudestop>");
                    }
                }
                if (!TextUtils.isEmpty(item.longitudestop)) {
                    if (item.longitudestop.equalsIgnoreCase("True")) {
                        xmlBuilder.append("<longitudestop>").append("NULL").append("</longitudestop>");
                    } else {
                        xmlBuilder.append("<longitudestop>").append(item.longitudestop).append("</longitudestop>");
                    }
                }
                xmlBuilder.append("</item>");
            }

            xmlBuilder.append("</group>");
        }
        xmlBuilder.append("</document>");
        xmlBuilder.append("</person>");
        return xmlBuilder.toString();
    }

    private static void writeStringAsFile(String fileContents, String fileName) {
        try {
            FileWriter out = new FileWriter(Constants.UPLOAD_DIR + fileName);
            out.write(fileContents);
            out.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private static boolean createPDF(DocumentInfo info, String fileName, boolean isPreviewMode) {
        Document document = new Document(PageSize.A4);
        document.setMargins(-50f, -50f, 20f, 20f);
        try {
            String filePath;
            if (isPreviewMode) {
                MediaUtils.createDirectory(Constants.PREVIEW_DIR);
                filePath = Constants.PREVIEW_DIR + fileName;
            } else {
                MediaUtils.createDirectory(Constants.UPLOAD_DIR);
                filePath = Constants.UPLOAD_DIR + fileName;
            }
            PdfWriter.getInstance(document, new FileOutputStream(filePath));
            document.open();

            PdfPTable table = createTitle(info);
            table.setSpacingBefore(5);
            document.add(table);

            table = createHeader(info);
            table.setSpacingBefore(5);
            document.add(table);

            mSignatureList.clear();
            table = createBody(info);
            table.setSpacingBefore(5);
            document.add(table);
            if (mSignatureList.size() > 0) {
                table = createFooter();
                table.setSpacingBefore(5);
                document.add(table);
            }
            document.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static PdfPTable createTitle(DocumentInfo info) {
        PdfPTable table = new PdfPTable(1);
        try {
            int[] widths = new int[] { 1 };
            table.setWidths(widths);
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

            if (info.printdocdate.equalsIgnoreCase("TRUE")) {
                Phrase phDate = new Phrase();
                phDate.add(new Chunk("Date: ", fontBlack12Normal));
                SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_MM_DD_YYYY, Locale.ENGLISH);
                Date date = new Date();
                phDate.add(new Chunk(sdf.format(date), fontBlack12Bold));
                PdfPCell cellDate = new PdfPCell(phDate);
                cellDate.setBorder(Rectangle.NO_BORDER);
                table.addCell(cellDate);
            }
            Phrase phName = new Phrase(info.documentname, fontBlack18Bold);
            PdfPCell cell = new PdfPCell(phName);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    private static PdfPTable createHeader(DocumentInfo info) {
        PdfPTable table = new PdfPTable(2);
        try {
            int[] widths = new int[] {1, 1};
            table.setWidths(widths);
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

            Phrase phCompany = new Phrase(info.companyname, fontBlack14Bold);
            PdfPCell cellCompany = new PdfPCell(phCompany);
            cellCompany.setColspan(2);
            cellCompany.setBorder(Rectangle.LEFT | Rectangle.TOP | Rectangle.RIGHT);
            table.addCell(cellCompany);

            Phrase phPerson = new Phrase(info.PersonText + Global.personInfo.name, fontBlack12Bold);
            PdfPCell cellPerson = new PdfPCell(phPerson);
            cellPerson.setPaddingTop(3f);
            cellPerson.setPaddingBottom(3f);
            cellPerson.setBorder(Rectangle.LEFT);
            table.addCell(cellPerson);

            Phrase phId = new Phrase(Global.personInfo.id, fontBlack12Bold);
            PdfPCell cellId = new PdfPCell(phId);
            cellId.setPaddingTop(3f);
            cellId.setPaddingBottom(3f);
            cellId.setBorder(Rectangle.RIGHT);
            cellId.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cellId);

            Phrase phDateTime = new Phrase();
            phDateTime.add(new Chunk("Date: ", fontBlack12Normal));
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_MM_DD_YYYY, Locale.ENGLISH);
            Date date = new Date();
            phDateTime.add(new Chunk(sdf.format(date), fontBlack12Bold));
            phDateTime.add(new Chunk("     Time: ", fontBlack12Normal));
            sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            date = new Date();
            phDateTime.add(new Chunk(sdf.format(date), fontBlack12Bold));
            PdfPCell cellDateTime = new PdfPCell(phDateTime);
            cellDateTime.setColspan(2);
            cellDateTime.setPaddingTop(3f);
            cellDateTime.setPaddingBottom(3f);
            cellDateTime.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM);
            table.addCell(cellDateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    private static PdfPTable createBody(DocumentInfo doc) {
        PdfPTable table = new PdfPTable(COL_CNT);
        try {
            int[] widths = new int[COL_CNT];
            for (int i = 0; i < COL_CNT; i++) {
                widths[i] = 1;
            }
            table.setWidths(widths);
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

            for (GroupInfo group: doc.group) {
                if (group.grouptitle.contains("Signature") || group.groupname.contains("Signature")) {
                    if (group.item.size() > 0) {
                        mSignatureList.add(group.item.get(0));
                    }
                    continue;
                }
                Phrase phSpace = new Phrase(" ", fontWhite2Normal);
                PdfPCell cellSpace = new PdfPCell(phSpace);
                cellSpace.setBorder(Rectangle.NO_BORDER);
                cellSpace.setColspan(COL_CNT);
                table.addCell(cellSpace);

                Phrase phHeader = new Phrase(String.format(Locale.ENGLISH, "*** %s ***", group.grouptitle), fontBlack14Bold);
                PdfPCell cellHeader = new PdfPCell(phHeader);
                cellHeader.setPaddingTop(5f);
                cellHeader.setPaddingBottom(5f);
                cellHeader.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
                cellHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                cellHeader.setColspan(COL_CNT);
                table.addCell(cellHeader);

                phSpace = new Phrase(" ", fontWhite2Normal);
                cellSpace = new PdfPCell(phSpace);
                cellSpace.setBorder(Rectangle.NO_BORDER);
                cellSpace.setColspan(COL_CNT);
                table.addCell(cellSpace);

                int cellCount = 0;
                for (ItemInfo info: group.item) {
                    Phrase ph = new Phrase();
                    boolean isTextInserted = false;
                    String imagePath = "";

                    if (info.itemtype.equalsIgnoreCase("BOOLEAN")) {
                        ph.add(new Chunk(info.answer.equalsIgnoreCase("TRUE") ? "[X]" + ": " : "[  ]" + ": ", fontBlack12Bold));
                        ph.add(new Chunk(info.itemtext + ": ", fontBlack12Normal));
                        isTextInserted = true;
                    } else if (info.multichoice != null && !info.multichoice.choice.isEmpty()) {
                        for (ChoiceInfo choiceInfo: info.multichoice.choice) {
                            if (choiceInfo.choicetype.equalsIgnoreCase("BOOLEAN")) {
                                ph.add(new Chunk("\n" + (choiceInfo.answer.equalsIgnoreCase("TRUE") ? "[X]" + ": " : "[  ]" + ": "), fontBlack12Bold));
                                ph.add(new Chunk(choiceInfo.choicetext, fontBlack12Normal));
                            } else {
                                ph.add(new Chunk("\n" + choiceInfo.choicetext + ": ", fontBlack12Normal));
                                ph.add(new Chunk(choiceInfo.answer, fontBlack12Bold));
                            }
                        }
                        isTextInserted = true;
                    } else if (info.itemtype.equalsIgnoreCase("PICTURE") ||
                            info.itemtype.equalsIgnoreCase("SNAPSHOT")) {
                        if (TextUtils.isEmpty(info.answer)) {
                            continue;
                        }
                        if (!info.answer.startsWith("/")) {
                            imagePath = String.format(Locale.ENGLISH, "%s%s", Constants.UPLOAD_DIR, info.answer);
                        } else {
                            imagePath = info.answer;
                        }
                    } else if (info.itemtype.equalsIgnoreCase("VIDEORECORD") ||
                            info.itemtype.equalsIgnoreCase("VOICERECORD") ||
                            info.itemtype.equalsIgnoreCase("OCRTEXT")) {
                        if (TextUtils.isEmpty(info.answer)) {
                            continue;
                        }
                        if (!info.answer.startsWith("/")) {
                            imagePath = String.format(Locale.ENGLISH, "%s%s", Constants.UPLOAD_DIR, info.answer);
                        } else {
                            imagePath = info.answer;
                        }
                    } else if (info.itemtype.equalsIgnoreCase("WEBLINK")) {
                        continue;
                    }
                    if (!isTextInserted) {
                        ph.add(new Chunk(info.itemtext + ": ", fontBlack12Normal));
                        ph.add(new Chunk(info.answer, fontBlack12Bold));
                    }
                    PdfPCell cell = new PdfPCell();
                    cell.addElement(ph);
                    if (!TextUtils.isEmpty(imagePath)) {
                        Image image = getImageFromFile(imagePath);
                        if (image != null) {
                            cell.addElement(image);
                        }
                    }
                    cell.setPaddingTop(3f);
                    cell.setPaddingBottom(3f);
                    cell.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
                    cell.setBorderColor(BaseColor.LIGHT_GRAY);
                    table.addCell(cell);
                    cellCount++;
                }

                int remain = COL_CNT - cellCount % COL_CNT;
                if (remain < COL_CNT) {
                    for (int i = 0; i < remain; i++) {
                        Phrase ph = new Phrase("", fontBlack12Normal);
                        PdfPCell cell = new PdfPCell(ph);
                        cell.setPaddingTop(3f);
                        cell.setPaddingBottom(3f);
                        cell.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
                        cell.setBorderColor(BaseColor.LIGHT_GRAY);
                        table.addCell(cell);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    private static PdfPTable createFooter() {
        PdfPTable table = new PdfPTable(mSignatureList.size());
        try {
            int[] widths = new int[mSignatureList.size()];
            Arrays.fill(widths, 1);
            table.setWidths(widths);
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

            for (ItemInfo info: mSignatureList) {
                Phrase ph = new Phrase(info.itemtext, fontBlack12Normal);
                PdfPCell cell = new PdfPCell(ph);
                cell.setPadding(5f);
                cell.setBorder(0);
                table.addCell(cell);
            }

            for (ItemInfo info: mSignatureList) {
                String name = info.PrintPerson.equalsIgnoreCase("Y") ? Global.personInfo.name : "";
                Phrase ph = new Phrase(name, fontBlack12Bold);
                PdfPCell cell = new PdfPCell(ph);
                cell.setPadding(5f);
                cell.setBorder(0);
                table.addCell(cell);
            }

            for (ItemInfo info: mSignatureList) {
                String name = info.PrintEmployee.equalsIgnoreCase("Y") ? PaperUtils.getEmployeeName() : "";
                Phrase ph = new Phrase(name, fontBlack12Bold);
                PdfPCell cell = new PdfPCell(ph);
                cell.setPadding(5f);
                cell.setBorder(0);
                table.addCell(cell);
            }

            for (ItemInfo info: mSignatureList) {
                String curDate = "";
                if (info.PrintDate.equalsIgnoreCase("Y")) {
                    SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_MM_DD_YYYY, Locale.ENGLISH);
                    Date date = new Date();
                    curDate = sdf.format(date);
                }
                Phrase ph = new Phrase(curDate, fontBlack12Bold);
                PdfPCell cell = new PdfPCell(ph);
                cell.setPadding(5f);
                cell.setBorder(0);
                table.addCell(cell);
            }

            for (ItemInfo info: mSignatureList) {
                int width = ParseUtils.parseIntFromString(info.itemwidth);
                int height = ParseUtils.parseIntFromString(info.itemhight);
                int xAxis = ParseUtils.parseIntFromString(info.itemXaxis);
                int yAxis = ParseUtils.parseIntFromString(info.itemYaxis);

                String filePath = "";
                if (!TextUtils.isEmpty(info.answer)) {
                    if (!info.answer.startsWith("/")) {
                        filePath = String.format(Locale.ENGLISH, "%s%s", Constants.UPLOAD_DIR, info.answer);
                    } else {
                        filePath = info.answer;
                    }
                }

                PdfPCell cell;

                if (MediaUtils.isFileExist(filePath) && !info.isNoSignActive) {
                    Image image = Image.getInstance(filePath);

                    if (width > 0 && height > 0) {
                        image.scaleToFit(width, height);
                    } else {
                        image.scaleToFit(150f, 150f);
                    }
                    if (xAxis > 0 && yAxis > 0) {
                        image.setAbsolutePosition(xAxis, yAxis);
                    }
                    cell = new PdfPCell(image);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    mFileList.add(filePath);
                } else {
                    Phrase ph = new Phrase("", fontBlack18Bold);
                    if (info.isNoSignActive) {
                        ph = new Phrase(info.nosignature, fontBlack12Bold);
                    }
                    cell = new PdfPCell(ph);
                }
                cell.setPaddingTop(5f);
                cell.setPaddingBottom(5f);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_CENTER);
                cell.setBorder(0);
                table.addCell(cell);
            }

            for (int i = 0; i < mSignatureList.size(); i++) {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.TOP);
                cell.setPadding(5f);
                table.addCell(cell);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    private static boolean createZipFile(String path, String password) {
        final int BUFFER = 4096;
        FileInputStream fis = null;
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(path));
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
            for (String filePath: mFileList) {
                if (TextUtils.isEmpty(filePath)) {
                    continue;
                }
                File file = new File(filePath);
                if (!file.exists() || file.length() == 0) {
                    continue;
                }
                int cnt;
                byte[] data = new byte[BUFFER];
                zos.putNextEntry(file, parameters);
                if (file.isDirectory()) {
                    zos.closeEntry();
                    continue;
                }
                fis = new FileInputStream(file);
                while ((cnt = fis.read(data)) != -1) {
                    zos.write(data, 0, cnt);
                }
                zos.closeEntry();
                fis.close();
            }
            zos.finish();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private static String uploadFileToFTP(String filePath, SettingsInfo settingsInfo) {
        FTPClient ftpClient = null;
        String result = Constants.UNEXPECTED_ERROR;

        try {
            ftpClient = FtpUtils.connectToFtp();
            if (ftpClient != null) {
                String postedFile = "";
                SimpleDateFormat sf = new SimpleDateFormat(Constants.DATE_MMDDHHMM, Locale.ENGLISH);
                Date date = new Date();
                String timeStr = sf.format(date);
                String zipName = String.format(Locale.ENGLISH, "%s.zip", timeStr);
                String remoteFile = String.format(Locale.ENGLISH, "%s/%s/%s/active/%s", settingsInfo.ftp_folder_name,
                        settingsInfo.account, settingsInfo.employee, zipName);
                result = FtpUtils.uploadFileToFTPServer(ftpClient, filePath, remoteFile);
                if (result.equals(Constants.INCORRECT_UPLOADED_FILE_SIZE)) {
                    result = FtpUtils.uploadFileToFTPServer(ftpClient, filePath, remoteFile);
                }
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
                String doPostedRemoteFile = String.format(Locale.ENGLISH, "/%s/%s/%s", settingsInfo.ftp_folder_name, settingsInfo.account, "doposted.txt");
                String doPostedLocalFile = String.format(Locale.ENGLISH, "%s%s/%s", Constants.DOWNLOAD_DIR, settingsInfo.account, "doposted.txt");

                if (FtpUtils.downloadFileFromFtp(ftpClient, doPostedRemoteFile, doPostedLocalFile)) {
                    postedFile = String.format(Locale.ENGLISH, "/%s/%s/%s", settingsInfo.ftp_folder_name, settingsInfo.account, "posted.txt");
                    filePath = String.format(Locale.ENGLISH, "%s%s/%s", Constants.DOWNLOAD_DIR, settingsInfo.account, "posted.txt");
                    String postedLine = String.format(Locale.ENGLISH, "%s/%s/active/%s", settingsInfo.account, settingsInfo.employee, zipName) + " " + Global.personInfo.id + "\r\n";
                    FileOutputStream fos = new FileOutputStream(filePath);
                    fos.write(postedLine.getBytes());
                    fos.close();

                    // Retry appending until it succeeds or the pending wait time runs out
                    final long startTime = System.currentTimeMillis();
                    final long maxWaitTime = PaperUtils.getPendingWait() * 1000L;
                    while (true) {
                        final long currentTime = System.currentTimeMillis();
                        if ((currentTime - startTime) < maxWaitTime) {
                            if (FtpUtils.appendFileToFTPServer(ftpClient, filePath, postedFile)) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ftpClient != null) {
                try {
                    ftpClient.logout();
                    ftpClient.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static Image getImageFromFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                Bitmap bmImg = BitmapFactory.decodeFile(file.getAbsolutePath());
                float maxWidth = 500f;
                float maxHeight = bmImg.getHeight() * (maxWidth / bmImg.getWidth());
                Bitmap bitmap = Bitmap.createScaledBitmap(bmImg, (int) maxWidth, (int) maxHeight, false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (path.endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }
                return Image.getInstance(stream.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
