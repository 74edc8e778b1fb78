/*
 * A named group of items inside a document, filled by Gson from the forced group list; its item
 * list stays empty rather than null when the XML has no items.
 */
package com.norrotor.structures;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {
    public String groupcode = "";
    public String groupname = "";
    public String grouptitle = "";
    public String grouprequired = "";
    public String groupforeground = "";
    public String groupbackground = "";
    public String groupfontsize = "";
    public List<ItemInfo> item = new ArrayList<>();
    public String completed_at = "";
}
