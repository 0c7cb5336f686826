/*
 * Holds one device found by a search. Its five values are set once in the constructor and then
 * only read, since there are no setters.
 */
package com.vs98.tsapp.bean;

public class SearchDevList {
    private String devIDName;   // 设备标识名
    private String devIPAddr;   // 设备IP地址
    private int devType;        // 设备类型
    private String version;     // 设备版本
    private String model;       // 设备型号
    /**
     * Stores the arguments as given, with no null or range checks.
     */
    public SearchDevList(String _devIDName, String _devIPAddr, int _devType, String _version, String _model){
        devIDName   = _devIDName;
        devIPAddr   = _devIPAddr;
        devType     = _devType;
        version     = _version;
        model       = _model;
    }
    public String getDevIDName(){return devIDName;}
    public String getDevIPAddr(){return devIPAddr;}
    public int getDevType(){return devType;}
    public String getVersion(){return version;}
    public String getModel(){return model;}
}
