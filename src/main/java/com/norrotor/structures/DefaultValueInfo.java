/*
 * One per-item default read by ParseXml.parseDefaultValueList; keys that are absent stay empty
 * strings.
 */
package com.norrotor.structures;

public class DefaultValueInfo {
    public String itemcode = "";
    public String choicecode = "";
    public String defaultvalue = "";
}
