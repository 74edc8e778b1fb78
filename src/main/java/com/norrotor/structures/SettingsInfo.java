/*
 * Plain holder of seven string settings, all starting empty, with no logic of its own.
 */
package com.norrotor.structures;

public class SettingsInfo {
    public String ftp_server_ip = "";
    public String ftp_user_name = "";
    public String ftp_user_password = "";
    public String ftp_folder_name = "";
    public String account = "";
    public String employee = "";
    public String employee_number = "";
}
