// Stand-in for the Nokia UI API's DeviceControl: this machine has no vibrator or lights, so each
// call only prints what was asked.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Nokia's startVibra rejects a frequency outside 0-100 with IllegalArgumentException; this
     * stub prints any value.
     */
    public static void startVibra(int time, int strength) {
        System.out.println("Vibra " + time + " " + strength);
    }

    public static void stopVibra() {
        System.out.println("Vibra stop");
    }

    public static void setLights(int time, int strength) {
        System.out.println("Lights " + time + " " + strength);
    }
}
