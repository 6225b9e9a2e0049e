/*
 * Holds shared constant values: the preference file name and keys, intent action and event
 * strings, the font asset names and the available font sizes.
 */
package com.gs.stickit;

public class Constants {

    //preference
    public static final String PREFERENCE_FILE = "sticky_prefs";
    /**
     * These keys name entries stored inside the PREFERENCE_FILE preferences.
     */
    public static final String PREFERENCE_USE_DEFAULT_TONE = "usedefaulttone";
    public static final String PREFERENCE_TONE_VOLUME = "tonevolume";
    public static final String PREFERENCE_TONE = "tone";

    //actions
    public static final String ACTION_SET_REMINDERS = "com.gs.stickit.SET_REMINDERS";
    /**
     * Each action string carries the package name as its prefix.
     */
    public static final String ACTION_RELOAD_ALL_NOTES = "com.gs.stickit.RELOAD_ALL_NOTES";
    public static final String ACTION_QUIT_APP = "com.gs.stickit.QUIT";
    public static final String ACTION_SHOW_NEXT = "com.gs.stickit.SHOW_NEXT_NOTE";
    public static final String ACTION_SHOW_PREV = "com.gs.stickit.SHOW_PREV_NOTE";

    //events
    public static final String REMINDER_SNOOZE = "com.gs.stickit.REMINDER_SNOOZE";
    public static final String REMINDER_DISMISS = "com.gs.stickit.REMINDER_DISMISS";
    public static final String REMINDER_PLAYING = "com.gs.stickit.REMINDER_PLAYING";

    public static final String REMINDER_ALERT_ACTION = "com.gs.stickit.REMINDER_ALERT";
    public static final String REMINDER_STOP_ALERT_ACTION = "com.gs.stickit.REMINDER_STOP";

    /**
     * Font asset file names. Index 0 is null rather than a file name, so code that picks a font by
     * index must handle that slot.
     */
    public static final String[] FONTS = {
            null,
            "Architects_Daughter.ttf",
            "Flux_Architect_Regular.ttf",
            "hand_drawn.ttf",
            "ShortStack_Regular.otf",
            "Pacifico.ttf",
            "Blokletters_Balpen.ttf",
            "Calluna-Regular.otf",
            "GoodDog.otf",
            "junkos_typewriter.ttf",
            "League_Gothic.otf",
            "burnstown_dam.otf",
            "Capture_it.ttf",
            "Sofia-Regular.otf",
            "Ubuntu-Title.ttf",
            "SCRATCHM.ttf",
            "COLLEGE.ttf",
            "SEASRN__.ttf"
    };

    // total four font sizes
    public static final int[] FONT_SIZES = {18, 22, 26, 32};}
