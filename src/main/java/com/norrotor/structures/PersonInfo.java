/*
 * Pairs a person id with a name; both are empty by default.
 */
package com.norrotor.structures;

public class PersonInfo {
    public String id = "";
    public String name = "";
}
