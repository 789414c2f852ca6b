/*
 * Holds one tire sensor reading and derives every display unit when it is built. Raw pressure is
 * treated as kPa and converted to psi, bar and kg/cm², and raw temperature is treated as °C and
 * converted to °F. The millisecond timestamp is kept both as seconds and as formatted text.
 * Position, vehicle and working state keep their defaults until CheckSensorDataFromBLETask fills
 * them in through the setters.
 */
package com.privomex.jetcam2.Tpms;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 轮胎监控器传感器的数据类
 * 根据传感器的id找到对应的，记录在数据库中的信息，加载到新数据，之后可以进行比较。
 */
public class SensorDataFromBLE {

    public String id;
    public boolean sensorWorked; // 是否工作
    public int sensorPos; //传感器位置（轮胎位置）
    public int vehicleId; // 车辆的id
    public String vehicleName; //车辆的名字

    public float pressureOri;
    public double pressureKpa;
    public double pressurePsi;
    public double pressureBar;
    public double pressureKgCm2;
    public float temperatureOri;
    public int temperatureDegreeC;
    public int temperatureDegreeF;
    public boolean lowBattery;
    public int timestamp;
    public String formatDate;

    public SensorDataFromBLE(String id, float pressureOri, float temperatureOri, boolean lowBattery, long timestamp){
        this.id = id;
        this.pressureOri = pressureOri;
        // Raw pressure rounded to one decimal, e.g. 220.46 becomes 220.5.
        this.pressureKpa = scaleDouble(pressureOri);
        this.pressurePsi = kpaToPsi(pressureOri);
        this.pressureBar = kpaToBar(pressureOri);
        this.pressureKgCm2 = kpaToKgCm2(pressureOri);
        this.temperatureOri = temperatureOri;
        // The cast truncates toward zero: 25.9 becomes 25 and -3.7 becomes -3.
        this.temperatureDegreeC = (int) temperatureOri;
        this.temperatureDegreeF = degreeCToF(temperatureOri);
        this.lowBattery = lowBattery;
        // Takes milliseconds and stores whole seconds.
        this.timestamp = millisTimeToSecond(timestamp);
        this.formatDate = timeFormat(timestamp);
    }


    public void setVehicle(int vehicleId, String vehicleName){
        this.vehicleId = vehicleId;
        this.vehicleName = vehicleName;
    }

    public void setSensorPos(int sensorPos){

        this.sensorPos = sensorPos;
    }

    // 设置工作状态。
    public void setSensorWorked(int sensorWorked){
        this.sensorWorked = (sensorWorked == 1);
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append("ID: "+id + "\n");

        // A position outside 0 to 3 adds no position line.
        switch (sensorPos) {
            case 0:
                sb.append("Position: Front-Left\n");
                break;
            case 1:
                sb.append("Position: Front-Right\n");
                break;
            case 2:
                sb.append("Position: Rear-Left\n");
                break;
            case 3:
                sb.append("Position: Rear-Right\n");
                break;
        }

        sb.append("Pressure[Ori/Kpa/Psi/Bar/KgCm2]: "+this.pressureOri+"/"+this.pressureKpa+"/"+this.pressurePsi+"/"+this.pressureBar+"/"+this.pressureKgCm2+"\n");
        sb.append("Temperature[Ori/C/F]: "+this.temperatureOri+"/"+this.temperatureDegreeC+"/"+this.temperatureDegreeF+"\n");
        sb.append("LowBattery: "+this.lowBattery+"\n");

        return sb.toString();
    }


    public static int kpaToPsi(float pressInKpa){ //int将double强制转换。
        // Rounds to the nearest whole psi: 220 kPa × 0.145038 = 31.908, which gives 32.
        return (int) Math.round(pressInKpa * 0.145038);
    }

    /**
     * 需要保留一位小数
     */
    public static double kpaToBar(float pressInKpa){
        // 220 kPa × 0.01 = 2.2 bar.
        return scaleDouble(pressInKpa * 0.01);
    }

    /**
     * 需要保留一位小数
     */
    public static double kpaToKgCm2(float pressInKpa){
        // 220 kPa × 0.0101972 = 2.243, which rounds to 2.2.
        return scaleDouble(pressInKpa * 0.0101972);
    }

    public static double scaleDouble(double src){
        // The BigDecimal takes the exact binary value of the double, so a decimal tie that is
        // stored slightly low rounds down: 0.15 gives 0.1, while 2.25 is exact and gives 2.3.
        BigDecimal b = new BigDecimal(src);
        return b.setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public static int millisTimeToSecond(long milli){
        // Integer division drops the remainder, so 1999 ms becomes 1 s.
        return (int)(milli/1000);
    }

    public static String timeFormat(long milli){
        Date date = new Date(milli);
        // Formats in the device's default time zone, with a new formatter on each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    public static int degreeCToF(float c) {
        // Truncates the Fahrenheit value: 25.9 °C gives 78.62 and becomes 78.
        return (int)(c * 9.0f / 5.0f + 32.0f);
    }


}
