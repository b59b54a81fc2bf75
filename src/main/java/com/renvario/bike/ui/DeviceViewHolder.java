/*
 * Holds the views of one scanned-device row so an adapter can look them up once and then reuse
 * them through the row's view tag.
 */
package com.renvario.bike.ui;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * 用來存放搜尋藍芽裝置資料的容器
 */
public class DeviceViewHolder {
    /**
     * 存放搜尋到的藍芽名稱
     */
    public TextView nameView;
    /**
     * 存放搜尋到的藍芽ＭＡＣ位址
     */
    public TextView addressView;
    /**
     * 存放搜尋到的藍芽RSSI訊號值
     */
    public TextView rssiView;
    public TextView scanResultView;
    public ImageView checkView;
}
