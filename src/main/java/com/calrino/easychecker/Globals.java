/*
 * Application-wide state that the activities reach by casting getApplication() to this class,
 * which works only if this is the app's Application. iBarType holds the scan type code: 0 EAN, 1
 * QR, 2 product.
 */
package com.calrino.easychecker;

import android.app.Application;

public class Globals extends Application {
    String sPathCSV;
    String sJanCd;
    String sName;
    String sLocation;
    String sLine;
    int iBarType;


    //////////////////////////////////////
//    初期化
    public void init() {
        sPathCSV = "";
        sJanCd = "";
        sName = "";
        sLocation = "";
        sLine = "";

        iBarType = 0;

    }

    /**
     * Clears the four search strings but keeps sPathCSV and iBarType.
     */
    public void init_search() {
        sJanCd = "";
        sName = "";
        sLocation = "";
        sLine = "";
    }

}
