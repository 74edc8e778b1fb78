/*
 * Reads two XML files from disk, converts each to JSON with XmlToJson, and maps that JSON onto the
 * structure classes with Gson before handing the results to PaperUtils. parseDocSet loads the
 * document definitions and the docset-wide settings, starts the FTP image download for those
 * documents, and stores the list. parseDefaultValueList loads per-item default values and stores
 * them under the person id the caller passes in. Neither method throws: failure comes back as
 * false for the docset and as an empty string for the defaults.
 */
package com.norrotor.global;

import android.text.TextUtils;

import com.norrotor.structures.DefaultValueInfo;
import com.norrotor.structures.DocumentInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class ParseXml {
    /*---------------------------------------------------------------------------------------------
    //------------------------------------------Parse docset file----------------------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static boolean parseDocSet(String strXmlPath) {
        XmlToJson xmlToJson;
        try {
            InputStream inputStream = new FileInputStream(strXmlPath);
            // forceList turns each listed path into a JSON array even when the XML holds only one
            // such element, so Gson can read it as a List; without it a docset with a single
            // document would produce an object and the List deserialization would fail.
            xmlToJson = new XmlToJson.Builder(inputStream, null)
                    .forceList("/docset/document")
                    .forceList("/docset/document/group")
                    .forceList("/docset/document/group/item")
                    .forceList("/docset/document/group/item/multichoice/choice")
                    .forceList("/docset/document/group/item/combochoice/choice")
                    .build();
            inputStream.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            // A missing or unreadable file returns false here, before any setting is changed.
            return false;
        }
        JSONObject jObject = xmlToJson.toJson();

        if (jObject != null) {
            try {
                JSONObject jDocSetObject = jObject.getJSONObject("docset");
                // getString on the forced array returns its JSON text, which Gson parses below.
                String strDocList = jDocSetObject.getString("document");
                // Absent attributes fall back to an empty string (treated as false), 7 purge days
                // and 10 pending wait.
                String strNeedEncrypt = jDocSetObject.has("encryption") ? jDocSetObject.getString("encryption") : "";
                int nPurgeDays = jDocSetObject.has("purgedays") ? jDocSetObject.getInt("purgedays") : 7;
                int nPendingWait = jDocSetObject.has("pendingwait") ? jDocSetObject.getInt("pendingwait") : 10;
                String strDuplication = jDocSetObject.has("duplication") ? jDocSetObject.getString("duplication") : "";

                // Only a case-insensitive "True" turns a flag on; values such as "yes" or "1"
                // leave it off.
                PaperUtils.setNeedMd5Encrypt(strNeedEncrypt.equalsIgnoreCase("True"));
                PaperUtils.setPurgeDays(nPurgeDays);
                PaperUtils.setPendingWait(nPendingWait);
                PaperUtils.setDuplication(strDuplication.equalsIgnoreCase("True"));

                List<DocumentInfo> arrDocItems;
                Gson gson = new Gson();
                // The settings above are already stored at this point, so if Gson fails here they
                // stay applied even though the call returns false.
                arrDocItems = gson.fromJson(strDocList, new TypeToken<List<DocumentInfo>>() {}.getType());

                FtpUtils.downloadImagesFromFtp(arrDocItems);
                PaperUtils.setDocumentList("", arrDocItems);

                // True only once the settings, the image download call and the list storage have
                // all run without throwing.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /*---------------------------------------------------------------------------------------------
    //------------------------------------------Parse defaultvalues file----------------------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static String parseDefaultValueList(String strXmlPath, String personId) {
        XmlToJson xmlToJson;
        try {
            InputStream inputStream = new FileInputStream(strXmlPath);
            // Forcing itemdefault to a list lets getJSONArray below succeed even when there is
            // only one default.
            xmlToJson = new XmlToJson.Builder(inputStream, null)
                    .forceList("/persondefaults/itemdefault")
                    .build();
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // File errors return an empty string, the same value that any parse failure returns.
            return "";
        }
        JSONObject jsonObject = xmlToJson.toJson();

        if (jsonObject != null) {
            try {
                JSONObject jsonItemObject = jsonObject.getJSONObject("persondefaults");

                // document id and code are read from the root element
                String documentId = jsonItemObject.has("documentid") ? jsonItemObject.getString("documentid") : "";
                String documentCode = jsonItemObject.has("documentcode") ? jsonItemObject.getString("documentcode") : "";

                String strItemDefaults = jsonItemObject.getJSONArray("itemdefault").toString();
                List<DefaultValueInfo> arrDefaultValues = new Gson().fromJson(strItemDefaults, new TypeToken<List<DefaultValueInfo>>() {}.getType());

                // Stored under the caller's person id, not the code read from the file.
                PaperUtils.setDefaultValueList(personId, arrDefaultValues);

                // Example: documentcode "A1" with documentid "7" returns "A1"; an empty or missing
                // code returns "7".
                if (!TextUtils.isEmpty(documentCode))
                    return documentCode;
                else
                    return documentId;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }
}
