/*
 * Holds a multichoice's choice list, created empty rather than null.
 */
package com.norrotor.structures;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceInfo {
    public List<ChoiceInfo> choice;

    public MultiChoiceInfo() {
        choice = new ArrayList<>();
    }
}
