/*
 * Wraps a combochoice's choice list, created empty rather than null.
 */
package com.norrotor.structures;

import java.util.ArrayList;
import java.util.List;

public class ComboChoiceInfo {
    public List<ChoiceInfo> choice;

    public ComboChoiceInfo() {
        choice = new ArrayList<>();
    }
}
