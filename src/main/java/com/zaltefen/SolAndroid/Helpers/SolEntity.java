/*
 * Holds the purifier state as one shared instance: int and boolean fields with plain getters and
 * setters, maps for colour and day/night times, a list that accumulates readings, and a five-slot
 * window of scent fuel readings whose median getScentFuel returns. Callers obtain the instance
 * through getInstance, which does not call init. Until init has run, the maps and lists are null
 * and the counters are zero, so addAqsValue, addScentFuelValue and getScentFuel throw
 * NullPointerException. init does its work only once per process. After that, values change only
 * through the setters or through caller edits to the returned collections.
 */
package com.zaltefen.SolAndroid.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/*
 * SolEntity represents the main application data object. This data object is singleton.
 */
public class SolEntity {

    // Public app data variables
    private int isTurnedOn, fanSpeed, rgb, scent, uv, rgbProgram, ion, aqs, aqsValue, operatingHours, scentProg, scentFuel, nightDim, redAmount, greenAmount, blueAmount, waterCount, ionCount, scentCount, uvCount, scent_fuel_size = 5, nightMode, fwVersion;
    /**
     * addAqsValue appends each reading to this list, and no method in this class removes entries.
     */
    private ArrayList<Integer> aqsValues;
    /**
     * Fixed-size window of scent_fuel_size (5) readings, oldest first. A value of -1 marks a slot
     * that has not been filled yet.
     */
    private ArrayList<Integer> scentFuelValues;
    private HashMap<String, Integer> rgbValues;
    private HashMap<String, Integer> defaultRgbValues;
    private HashMap<String, Integer> daySettings;
    private HashMap<String, Integer> nightSettings;
    private HashMap<String, Integer> timeSettings;
    /**
     * isInited starts false and is set by init. This flag is what makes later init calls do
     * nothing.
     */
    private boolean scentEnabled, ionEnabled, askPin, isInited = false;
    // Singleton instance
    private static SolEntity instance;
    // Double-checked locking initialization
    private static Object locker = new Object();


    /*
     * Init SolEntity class. Sets variables default values.
     */
    public void init() {
        // A second call to init skips the whole block, so it cannot be used to reset state to
        // defaults, including values the setters changed.
        if (!isInited) {

            isTurnedOn = 0; // Default: 0
            fanSpeed = 0; // Default: 0
            rgb = 0; // Default: 0
            scentEnabled = false; // Default: false
            scent = 0; // Default: 0
            uv = 0; // Default: 0
            rgbProgram = 0; // Default: 0
            ionEnabled = false; // Default: false
            ion = 0; // Default: 0
            aqs = 0; // Default 0
            aqsValue = 0; // Default 0
            operatingHours = 0; // Default 0
            scentProg = 0; // Default 0
            scentFuel = 0; // Default 0
            nightDim = 0; // Default 0
            redAmount = 10; // Default 10
            greenAmount = 5; // Default 5
            blueAmount = 12; // Default 12
            askPin = false;
            fwVersion = 0;


            // Initializing RGB values table [Default: 1 2 3 (Red Green Blue)]
            rgbValues = new HashMap<>(3);
            rgbValues.put("R", 1);
            rgbValues.put("G", 2);
            rgbValues.put("B", 3);

            // Initializing Default RGB values table [Default: 1 2 3 (Default Red Default Green Default Blue)]
            defaultRgbValues = new HashMap<>(3);
            defaultRgbValues.put("R", 1);
            defaultRgbValues.put("G", 2);
            defaultRgbValues.put("B", 3);

            // Initializing Day values table
            daySettings = new HashMap<>(2);
            daySettings.put("H", 0);
            daySettings.put("M", 0);

            // Initializing Night values table
            nightSettings = new HashMap<>(2);
            nightSettings.put("H", 0);
            nightSettings.put("M", 0);

            // Unlike the day and night maps, timeSettings is created empty, so lookups return null
            // until a caller puts keys into it.
            timeSettings = new HashMap<>(2);
            isInited = true;

            aqsValues = new ArrayList<>();
            // Fills slots 0 to 4 in order with -1, so isScentFuelValuesFull reports false until
            // the first real reading arrives.
            scentFuelValues = new ArrayList<>(scent_fuel_size);
            for (int i = 0; i < scent_fuel_size; i++) {
                scentFuelValues.add(i, -1);
            }

        }
    }

    /*
     * Get SolEntity unique instance
     */
    public static SolEntity getInstance() {
        // Outer check skips the lock once the instance exists. The inner check stops a second
        // thread that waited on the lock from creating another instance.
        if (instance == null) {
            synchronized (locker) {
                if (instance == null) {
                    instance = new SolEntity();
                }
            }
        }
        return instance;
    }

    public int getIsTurnedOn() {
        return isTurnedOn;
    }

    public void setIsTurnedOn(int isTurnedOn) {
        this.isTurnedOn = isTurnedOn;
    }

    public int getFanSpeed() {
        return fanSpeed;
    }

    public void setFanSpeed(int fanSpeed) {
        this.fanSpeed = fanSpeed;
    }

    public int getRgb() {
        return rgb;
    }

    public void setRgb(int rgb) {
        this.rgb = rgb;
    }

    public boolean isScentEnabled() {
        return scentEnabled;
    }

    public void setScentEnabled(boolean scentEnabled) {
        this.scentEnabled = scentEnabled;
    }

    public int getScent() {
        return scent;
    }

    public void setScent(int scent) {
        this.scent = scent;
    }

    public int getUv() {
        return uv;
    }

    public void setUv(int uv) {
        this.uv = uv;
    }

    public int getRgbProgram() {
        return rgbProgram;
    }

    public void setRgbProgram(int rgbProgram) {
        this.rgbProgram = rgbProgram;
    }

    public boolean isIonEnabled() {
        return ionEnabled;
    }

    public void setIonEnabled(boolean ionEnabled) {
        this.ionEnabled = ionEnabled;
    }

    public int getIon() {
        return ion;
    }

    public void setIon(int ion) {
        this.ion = ion;
    }

    public int getAqs() {
        return aqs;
    }

    public int getAqsValue() {
        return aqsValue;
    }

    public void setAqsValue(int aqsValue) {
        this.aqsValue = aqsValue;
    }

    public void setAqs(int aqs) {
        this.aqs = aqs;
    }

    public int getOperatingHours() {
        return operatingHours;
    }

    public void setOperatingHours(int operatingHours) {
        this.operatingHours = operatingHours;
    }

    public int getScentProg() {
        return scentProg;
    }

    public void setScentProg(int scentProg) {
        this.scentProg = scentProg;
    }

    /**
     * Stores the field only. getScentFuel computes its result from the reading window and does not
     * return this value.
     */
    public void setScentFuel(int scentFuel) {
        this.scentFuel = scentFuel;
    }

    public int getRedAmount() {
        return redAmount;
    }

    public void setRedAmount(int redAmount) {
        this.redAmount = redAmount;
    }

    public int getGreenAmount() {
        return greenAmount;
    }

    public void setGreenAmount(int greenAmount) {
        this.greenAmount = greenAmount;
    }

    public int getBlueAmount() {
        return blueAmount;
    }

    public void setBlueAmount(int blueAmount) {
        this.blueAmount = blueAmount;
    }

    /**
     * The getters return the stored maps themselves, so a caller's put is seen by every other user
     * of the singleton. The setters keep the passed reference rather than a copy of it.
     */
    public HashMap<String, Integer> getRgbValues() {
        return rgbValues;
    }

    public void setRgbValues(HashMap<String, Integer> rgbValues) {
        this.rgbValues = rgbValues;
    }

    public HashMap<String, Integer> getDaySettings() {
        return daySettings;
    }

    public void setDaySettings(HashMap<String, Integer> daySettings) {
        this.daySettings = daySettings;
    }

    public HashMap<String, Integer> getNightSettings() {
        return nightSettings;
    }

    public void setNightSettings(HashMap<String, Integer> nightSettings) {
        this.nightSettings = nightSettings;
    }

    public HashMap<String, Integer> getTimeSettings() {
        return timeSettings;
    }

    public void setTimeSettings(HashMap<String, Integer> timeSettings) {
        this.timeSettings = timeSettings;
    }

    public boolean isInited() {
        return isInited;
    }

    public int getNightDim() {
        return nightDim;
    }

    public void setNightDim(int nightDim) {
        this.nightDim = nightDim;
    }

    public boolean isAskPin() {
        return askPin;
    }

    public void setAskPin(boolean askPin) {
        this.askPin = askPin;
    }

    public int getWaterCount() {
        return waterCount;
    }

    public void setWaterCount(int waterCount) {
        this.waterCount = waterCount;
    }

    public int getIonCount() {
        return ionCount;
    }

    public void setIonCount(int ionCount) {
        this.ionCount = ionCount;
    }

    public int getScentCount() {
        return scentCount;
    }

    public void setScentCount(int scentCount) {
        this.scentCount = scentCount;
    }

    public int getUvCount() {
        return uvCount;
    }

    public void setUvCount(int uvCount) {
        this.uvCount = uvCount;
    }

    public int getNightMode() {
        return nightMode;
    }

    public void setNightMode(int nightMode) {
        this.nightMode = nightMode;
    }

    public void addAqsValue(int value) {
        this.aqsValues.add(value);
    }

    public ArrayList<Integer> getAqsValues() {
        return this.aqsValues;
    }

    public HashMap<String, Integer> getDefaultRgbValues() {
        return defaultRgbValues;
    }

    public void setDefaultRgbValues(HashMap<String, Integer> defaultRgbValues) {
        this.defaultRgbValues = defaultRgbValues;
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(int fwVersion) {
        this.fwVersion = fwVersion;
    }

    /**
     * While any slot holds -1, the value is written into all five slots, so the median equals the
     * first reading. After that, the oldest entry is dropped and the new one is appended. Example:
     * 40 gives [40,40,40,40,40], then 60 gives [40,40,40,40,60], and the median stays 40. Passing
     * -1 puts the window back into the filling state.
     */
    public void addScentFuelValue(int value) {
        if (!isScentFuelValuesFull()) {
            for (int i = 0; i < scent_fuel_size; i++) {
                this.scentFuelValues.set(i, value);
            }
        } else {
            this.scentFuelValues.remove(0);
            this.scentFuelValues.add(value);
        }
    }

    /**
     * Comparing p with -1 unboxes each Integer. The result is true only when no slot holds -1.
     */
    private boolean isScentFuelValuesFull() {
        for (Integer p : this.scentFuelValues)
            if (p == -1)
                return false;
        return true;
    }

    /*
     * Select the median value of the scentFuelValues
     */
    public int getScentFuel() {
        // Sorts a copy so the stored window keeps its oldest-first order, which addScentFuelValue
        // relies on when it removes index 0. Index 2 is the middle of five values:
        // [40,80,50,10,60] sorts to [10,40,50,60,80] and returns 50. Before any reading this
        // returns -1.
        ArrayList<Integer> sortedValues = new ArrayList<>(this.scentFuelValues);
        Collections.sort(sortedValues);
        return sortedValues.get(2);
    }

}
