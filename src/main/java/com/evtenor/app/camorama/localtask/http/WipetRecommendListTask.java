/*
 * Fetches one page of recommendation entries for a device in the background and hands them to a
 * FragmentRecommend. The constructor fixes the fragment, device id, page number and ts value.
 * doInBackground gets a token pair for the device and requests the list with it, and onPostExecute
 * reports the shared result field. result starts false and becomes true only after the list call
 * returns. A failed connection check, a null device id, a missing token or any exception therefore
 * all reach the fragment as failure with a null list.
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.entity.RecommendInfoList;
import com.evtenor.app.camorama.main.FragmentRecommend;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetRecommendListTask extends WipetCloudBaseTask {

    private boolean result = false;
    private FragmentRecommend parent = null;
    private String imei = null;
    private int pagenumber = 0;
    private String ts = null;
    private RecommendInfoList infoList = null;

    public WipetRecommendListTask(FragmentRecommend parent,String DeviceId,int pagenumber,String ts) {
        this.parent = parent;
        this.imei = DeviceId;
        this.pagenumber = pagenumber;
        this.ts = ts;
    }

    protected Object doInBackground(Object... con) {
        if (checkConnectCamorama()) {
            return result;
        }

        if (imei != null) {
            WipetHttpConnection wipetHttpConnection = WipetHttpConnection.getInstance();
            WipetHttpService wipetHttpService = new WipetHttpService(wipetHttpConnection);
            try {

                String[] token = wipetHttpService.getTokenInfo(imei);
                // This empty branch covers a null array, a null first element or the literal text
                // "null", leaving result false.
                if (token == null || token[0] == null || token[0].equals("null")) {
                } else {
                    infoList = wipetHttpService.wipetRecommendList(token[0], token[1], pagenumber, ts);
                    result = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    protected void onPostExecute(Object result) {
        if (this.result) {
            parent.do_result(true, infoList);
        } else {
            parent.do_result(false, null);
        }
        super.onPostExecute(this.result);
    }
}
