/*
 * Reads and writes JSON text files in one directory under the app's data folder: one file for the
 * tab list and one per category, named after the category. It also parses the JSON arrays into
 * Category and Sound lists. Writers overwrite the whole file, and readers return the file's text
 * or null when it can't be opened. The read and save methods catch and log their exceptions rather
 * than throwing.
 */
package com.example.ringtone.storage;

import android.util.Log;

import com.example.coman.MyApplication;
import com.example.ringtone.model.Category;
import com.example.ringtone.model.Sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileStorage {

    public static String offlineJsonFileName = "all_tab_offline_json.json";
    public static String assetDirName = "asset_ringtone_dir";

    /**
     * Creates the directory on first use with mkdir, which makes only the last level, and returns
     * its absolute path.
     */
    public static String getAssetRootPath() {
        String modelPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + assetDirName;
        File path = new File(modelPath);
        if (!path.exists()) {
            path.mkdir();
        }

        Log.d("WWW", "AssetRootPath = " + modelPath);
        return path.getAbsolutePath().toString();
    }

    /**
     * Overwrites all_tab_offline_json.json. A write error is only logged.
     */
    public static void saveTabJson(String jsonResponse) {
        try {
            String dirPath = getAssetRootPath();
            FileWriter fileWriter = new FileWriter(dirPath + "/" + offlineJsonFileName);
            fileWriter.write(jsonResponse);
            fileWriter.flush();
            fileWriter.close();
            Log.d("WWW", "mCreateAndSaveTabJsonFile() called Save Done");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores "What's New" as WhatsNew.json, the file readCategoryJson reads for that tab; every
     * other name is used as the file name directly.
     */
    public static void saveCategoryJson(String jsonResponse, String catName) {
        try {
            if (catName.equals("What's New")) {
                catName = "WhatsNew";
            }
            String dirPath = getAssetRootPath();
            Log.d("RPRP", "mCreateAndSaveNewTheamCatJsonFile() called");
            Log.d("RPRP", "CatName = " + catName);
            Log.d("RPRP", "mJsonResponse = " + jsonResponse);
            Log.d("RPRP", "NewTheme Path = " + dirPath + "/" + catName + ".json");
            FileWriter fileWriter = new FileWriter(dirPath + "/" + catName + ".json");
            fileWriter.write(jsonResponse);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the path itself rather than calling getAssetRootPath, so it never creates the
     * directory. A missing file raises FileNotFoundException, which is caught, and null is
     * returned.
     */
    public static String readTabJson() {
        try {
            String modelPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + assetDirName;
            File yourFile = new File(modelPath + "/" + offlineJsonFileName);

            FileInputStream stream = new FileInputStream(yourFile);
            byte[] buffer = null;
            String jString = null;

            try {
                // available() is taken as the whole file length, read() is called once, and the
                // bytes are decoded with the platform default charset.
                int size = stream.available();
                buffer = new byte[size];

                stream.read(buffer);

                stream.close();

                jString = new String(buffer);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return jString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null input or any JSONException gives null. Each element needs Sound_Category_Id,
     * Category_Name and sound_total_count, all read as strings.
     */
    public static ArrayList<Category> parseCategories(String str) {
        ArrayList<Category> categoryList = new ArrayList<Category>();

        if (str != null) {

            try {
                JSONArray jsonArray = new JSONArray(str);

                for (int i = 0; i < jsonArray.length(); i++) {
                    Category cat = new Category();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    cat.setCategoryId(jsonObject.getString("Sound_Category_Id"));
                    cat.setCategoryName(jsonObject.getString("Category_Name"));
                    cat.setTotalCount(jsonObject.getString("sound_total_count"));
                    categoryList.add(cat);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                categoryList = null;
            }
            return categoryList;
        }

        return null;
    }

    /**
     * Uses the same "What's New" to "WhatsNew" mapping as saveCategoryJson, so a saved category is
     * found again. Returns null when the file can't be opened.
     */
    public static String readCategoryJson(String catName) {
        try {

            if (catName.equals("What's New")) {
                catName = "WhatsNew";
            }

            String modelPath = MyApplication.getInstance().getApplicationInfo().dataDir + "/" + assetDirName;
            File yourFile = new File(modelPath + "/" + catName + ".json");

            FileInputStream stream = new FileInputStream(yourFile);
            byte[] buffer = null;
            String jString = null;

            try {
                int size = stream.available();
                buffer = new byte[size];

                stream.read(buffer);

                stream.close();

                jString = new String(buffer);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return jString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for null input, any JSONException or a Sound_Size that is not a number, never a
     * partial list. Sound_Size comes as a string.
     */
    public static ArrayList<Sound> parseSounds(String str) {

        ArrayList<Sound> soundList = new ArrayList<Sound>();

        if (str != null) {

            try {
                JSONArray jsonArray = new JSONArray(str);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Sound sound = new Sound();
                    // Status is left false here; RingtoneFragment.updateLocalStatus sets it from
                    // the files on disk.
                    sound.downloaded = false;
                    sound.downloading = false;
                    sound.sizeBytes = Long.parseLong(jsonObject.getString("Sound_Size"));
                    sound.name = jsonObject.getString("Sound_Name");
                    sound.url = jsonObject.getString("Sound_full_url");
                    soundList.add(sound);
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                soundList = null;
            }
            return soundList;
        }

        return null;
    }

}
