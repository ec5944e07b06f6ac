/*
 * Converts JSON from server responses into model objects with Gson, configured so Java field names
 * map to JSON keys with an upper-case first letter. Each array element is turned back into a
 * string and parsed on its own into the target class. The list fillers append to the caller's list
 * and stop at the first failure, so elements parsed before a bad one stay in place. Parse errors
 * are caught here: some are logged, others are dropped silently, and none reach the caller.
 */
package com.cyvorio.mobileserver.adapters;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvorio.mobileserver.data.MBLookupOption;
import com.cyvorio.mobileserver.data.MBLookupOptionText;
import com.cyvorio.mobileserver.data.MBPersonToServe;
import com.cyvorio.mobileserver.data.MBSaveResult;
import com.cyvorio.mobileserver.data.MBSecurityClient;
import com.cyvorio.mobileserver.data.MBServiceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MBJSONUtilities {

    public static void fillPTSList(JSONArray response,
                                   List<MBPersonToServe> items) {
        try {
            // Dates are read as date-time text with a literal T between date and time, whole
            // seconds and no zone.
            String datePattern = "yyyy-MM-dd'T'HH:mm:ss";
            // UPPER_CAMEL_CASE maps a field such as firstName to the JSON key FirstName.
            Gson gS = new GsonBuilder()
                    .setDateFormat(datePattern)
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();

            // Process each result in json array, decode and add to adapter list
            for (int i = 0; i < response.length(); i++) {
                JSONObject jsonPostObject = response.getJSONObject(i);

                MBPersonToServe item = gS.fromJson(jsonPostObject.toString(),
                        MBPersonToServe.class);
                // Appends to the caller's list, which is not cleared first.
                items.add(item);
            }

        } catch (Exception e) {
            // Items parsed before the failure stay in the list.
            Log.e("WOJSONUtil:fillPTSList", "JSON parsing error:" + e.getMessage());
        }
    }

    //
    // The NonServe entry is copied out and kept out of the list;
    // the Abode entry is copied out and also kept in the list.
    public static void fillServiceTypeList(JSONArray response,
                                           List<MBServiceType> items, MBServiceType itemNonServe, MBServiceType itemAbode) {
        try {

            Gson gS = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();

            // Process each result in json array, decode and add to adapter list
            for (int i = 0; i < response.length(); i++) {
                JSONObject jsonPostObject = response.getJSONObject(i);

                MBServiceType item = gS.fromJson(jsonPostObject.toString(),
                        MBServiceType.class);
                // Marks whether this element is the NonServe entry, the only kind kept out of the
                // list.
                Boolean bFound = false;

                if (item.getAttribute() != null) {
                    // Matching ignores case, so "abode" and "Abode" both match. Only the
                    // attribute, service id and service type are copied into the caller's object;
                    // if several elements match, the last one wins.
                    if (("ABODE").equalsIgnoreCase(item.getAttribute())) {
                        itemAbode.setAttribute(item.getAttribute());
                        itemAbode.setServiceId(item.getServiceId());
                        itemAbode.setServiceType(item.getServiceType());
                    }
                    // The caller's itemNonServe receives these fields; with no matching element,
                    // it stays as the caller built it.
                    if (("NONSERVE").equalsIgnoreCase(item.getAttribute())) {
                        itemNonServe.setAttribute(item.getAttribute());
                        itemNonServe.setServiceId(item.getServiceId());
                        itemNonServe.setServiceType(item.getServiceType());
                        bFound = true;
                    }
                }
                // Elements with a null attribute, any other attribute, or ABODE are all added.
                if (!bFound) {
                    items.add(item);
                }
            }
        }
        catch (Exception ex) {

        }
    }

    public static void fillOptionList(JSONArray response, List<MBLookupOption> items, Boolean bAddBlankEntry) {
        try {
            Gson gS = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();

            // The blank entry has id -1, an empty label and a null code. It is appended before any
            // parsed items, so it is at index 0 only when the list starts empty.
            if (bAddBlankEntry) {
                MBLookupOption blank = new MBLookupOption();
                blank.setCode(null);
                blank.setId(-1);
                blank.setLabel("");
                items.add(blank);
            }

            // Process each result in json array, decode and add to adapter list
            for (int i = 0; i < response.length(); i++) {
                JSONObject jsonPostObject = response.getJSONObject(i);

                MBLookupOption item = gS.fromJson(jsonPostObject.toString(),
                        MBLookupOption.class);
                // Parsed options follow the optional blank entry in array order.
                items.add(item);
            }

        } catch (Exception e) {
        }
    }

    public static void fillOptionListText(JSONArray response, List<MBLookupOptionText> items, Boolean bAddBlankEntry) {
        try {
            Gson gS = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();

            if (bAddBlankEntry) {
                MBLookupOptionText blank = new MBLookupOptionText();
                blank.setCode(null);
                // Same blank entry as in fillOptionList, except the id is the string "-1".
                blank.setId("-1");
                blank.setLabel("");
                items.add(blank);
            }

            // Process each result in json array, decode and add to adapter list
            for (int i = 0; i < response.length(); i++) {
                JSONObject jsonPostObject = response.getJSONObject(i);

                MBLookupOptionText item = gS.fromJson(jsonPostObject.toString(),
                        MBLookupOptionText.class);
                items.add(item);
            }

        } catch (Exception e) {
        }

    }

    public static MBSaveResult fillSaveResult(JSONObject response) {

        // Stays null when parsing fails, so callers get null instead of an exception.
        MBSaveResult oSaveResults = null;
        try {

            Gson gS = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();
            //save the results to an object
            oSaveResults = gS.fromJson(response.toString(), MBSaveResult.class);

        } catch (Exception e) {

        }
        return oSaveResults;

    }

    public static List<MBSecurityClient> fillSecurityProfileList(JSONArray response) {

        // A new list is returned on every path: complete, partial after a failure, or empty.
        ArrayList<MBSecurityClient> results = new ArrayList<>();

        try {
            Gson gS = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();

            // Process each result in json array, decode and add to result list
            for (int i = 0; i < response.length(); i++) {
                JSONObject jsonPostObject = response.getJSONObject(i);

                MBSecurityClient item = gS.fromJson(jsonPostObject.toString(),
                        MBSecurityClient.class);
                results.add(item);
            }

        } catch (Exception e) {
            // Items parsed before the failure are still returned.
            Log.e("WOJSONUtil:SecProfile", "JSON parsing error!" + e.getMessage());
        }

        return results;
    }
}
