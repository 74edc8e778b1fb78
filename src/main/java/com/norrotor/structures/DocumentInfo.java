/*
 * Holds one document definition from the docset, filled by Gson in ParseXml with its nested
 * groups, items and choices, plus completion, signing and upload timestamps.
 */
package com.norrotor.structures;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DocumentInfo {
    /**
     * Orders documents by whether completed_at is non-empty: incomplete maps to 0 and complete to
     * 1. An ascending sort therefore lists incomplete documents first, and two documents in the
     * same state compare as equal.
     */
    public static final Comparator<DocumentInfo> completedComparator = (o1, o2) -> (!TextUtils.isEmpty(o1.completed_at) ? 1 : 0) - (!TextUtils.isEmpty(o2.completed_at) ? 1 : 0);

    public int id = 0;
    public String documentcode = "";
    public String documentname = "";
    public String documentwide = "";
    public String PersonText = "";
    public String documentforeground = "";
    public String documentbackground = "";
    public String documentfontsize = "";
    public String companyname = "";
    public String printdocdate = "";
    public String uploadaftersign = "";
    public String latitudestart = "";
    public String longitudestart = "";
    public String starttime = "";
    public String latitudestop = "";
    public String longitudestop = "";
    public String timestop = "";
    public String timer = "";
    public long startstopvalue = 0;
    public List<GroupInfo> group = new ArrayList<>();

    public String completed_at = "";
    public String signed_at = "";
    public String uploaded_at = "";

    /**
     * Gson skips transient fields, so these are never read from or written to the JSON and start
     * at their defaults after each parse.
     */
    transient public boolean is_checked = false;
    transient public String strXMLFileName = "";
    transient public String strPDFFileName = "";
    transient public String strDocumentDate = "";
    transient public String strDateTime = "";

}
