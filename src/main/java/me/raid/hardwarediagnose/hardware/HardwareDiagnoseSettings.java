package me.raid.hardwarediagnose.hardware;

import java.util.List;

/**
 * The settings a hardware diagnose run was made with, sent as a report's "testSettings": the test projects
 * it was set to run.
 */
public class HardwareDiagnoseSettings {
    public final List<Integer> projects;

    public HardwareDiagnoseSettings(List<Integer> projects) {
        // The list is stored as given, not copied, so later changes by the caller show here.
        this.projects = projects;
    }
}
