/*
 * Changes the sex value stored on the cloud for a device in the background and reports the outcome
 * to a PersonActivity. doInBackground fetches a token pair for the imei and sends the change with
 * it. A failed connection check, a missing token or any exception turns the shared result field
 * false. onPostExecute reads that field rather than its argument, and passes the returned string
 * array only on success.
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.settings.PersonActivity;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCloudUploadSexTask extends WipetCloudBaseTask {

    private boolean result = true;
    private String imei = null;
    private String picpath = null;
    private String[] pictureInfoList = null;

    private PersonActivity activity;

    @Override
    protected Object doInBackground(Object... params) {
        // params must hold, in order, the PersonActivity, the imei and the sex text; anything else
        // fails these casts.
        activity = (PersonActivity) params[0];
        imei = (String) params[1];
        String sex = (String) params[2];
        if (checkConnectCamorama()) {
            result = false;
            return result;
        }

        if (imei != null) {
            WipetHttpConnection wipetHttpConnection = WipetHttpConnection.getInstance();
            WipetHttpService wipetHttpService = new WipetHttpService(wipetHttpConnection);
            try {
                // A null array here throws inside the try and ends as result false through the
                // last catch.
                String[] token = wipetHttpService.getTokenInfo(imei);
                // A null token or the literal text "null" skips the request and sets result
                // false, so the activity gets a failure.
                if (token[0] != null && !token[0].equals("null")) {
                    pictureInfoList = wipetHttpService.wipetcloudModifySex(token[0], token[1], sex);
                } else {
                    result = false;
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

    @Override
    protected void onPostExecute(Object result) {
        // The field and the argument hold the same value, because doInBackground returns the
        // field.
        if (this.result) {
            activity.do_sex_result(true,pictureInfoList);
        } else {
            activity.do_sex_result(false,null);
        }
        super.onPostExecute(this.result);
    }

}
