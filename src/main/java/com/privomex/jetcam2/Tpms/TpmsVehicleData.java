/*
 * A plain mutable record of one vehicle's TPMS settings: separate front and rear temperature and
 * pressure limits, the chosen unit codes, and a selection flag. Temperature limits are ints and
 * pressure limits are floats. All fields are public and are read or written directly, and nothing
 * here checks that lower limits stay below upper ones.
 */
package com.privomex.jetcam2.Tpms;

public class TpmsVehicleData {

    public String vehicleId; // 车辆ID
    public String vehicleName; // 车辆名字
    public int frontTireTemperatureUpper; // 前轮温度上限
    public int frontTireTemperatureLower; // 前轮温度下限
    public int rearTireTemperatureUpper; // 后轮温度上限
    public int rearTireTemperatureLower; // 后轮温度下限
    public float frontTirePressureUpper; // 前轮气压上限
    public float frontTirePressureLower; // 前轮气压下限
    public float rearTirePressureUpper; // 后轮气压上限
    public float rearTirePressureLower; // 后轮气压下限
    public boolean isSelect; // 是否选择
    public int temperatureUnit; // 温度单位
    public int pressureUnit; // 气压单位
    /**
     * The constructor does not set this or rearTireTemp, so both stay 0 until they are assigned.
     */
    public int frontTireTemp;
    public int rearTireTemp;

    public TpmsVehicleData(String vehicleId, String vehicleName, int frontTireTemperatureUpper, int frontTireTemperatureLower,
                           int rearTireTemperatureUpper, int rearTireTemperatureLower, float frontTirePressureUpper,
                           float frontTirePressureLower, float rearTirePressureUpper, float rearTirePressureLower, int pressureUnit,
                           int temperatureUnit) {
        // Every new record starts unselected.
        this.isSelect = false;
        this.vehicleId = vehicleId;
        this.vehicleName = vehicleName;
        this.frontTireTemperatureUpper = frontTireTemperatureUpper;
        this.frontTireTemperatureLower = frontTireTemperatureLower;
        this.rearTireTemperatureUpper = rearTireTemperatureUpper;
        this.rearTireTemperatureLower = rearTireTemperatureLower;
        this.frontTirePressureUpper = frontTirePressureUpper;
        this.frontTirePressureLower = frontTirePressureLower;
        this.rearTirePressureUpper = rearTirePressureUpper;
        this.rearTirePressureLower = rearTirePressureLower;
        // The constructor takes pressureUnit before temperatureUnit, the reverse of the field
        // order, so a caller passing the two ints in field order would swap them without any
        // error.
        this.pressureUnit = pressureUnit;
        this.temperatureUnit = temperatureUnit;
    }
}
