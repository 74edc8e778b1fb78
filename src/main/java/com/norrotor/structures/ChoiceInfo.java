/*
 * One choice from a multichoice or combochoice list, filled by Gson from JSON keys of the same
 * names; every field is a string that starts empty.
 */
package com.norrotor.structures;

public class ChoiceInfo {
    public String choicecode = "";
    public String choicetype = "";
    public String choicetext = "";
    public String item2disable = "";
    public String useAMPM = "";
    public String daystocomplete = "";
    public String answer = "";
}
