package com.norrotor.global;

import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.GroupInfo;
import com.norrotor.structures.PersonInfo;

/**
 * The person, document and group that the screens are working on.
 */
public class Global {
    public static PersonInfo personInfo = new PersonInfo();
    public static DocumentInfo documentInfo = new DocumentInfo();
    public static GroupInfo groupInfo = new GroupInfo();
}
