/*
 * Persists the app's local state in one private SharedPreferences file: login mode, an anonymous
 * UID, cached content strings, favourite product ids, pledges, notification read/archive/delete
 * ids, a first-run flag and a maintenance flag. Content areas (info, eco, schools, products,
 * donate, memory) pair a value key with a "_data" key; the shouldUpdate methods compare incoming
 * data against the "_data" copy and record it, and the set methods store the value itself. Id
 * collections are string sets that are read, changed and written back. The maintenance listener is
 * static, so every instance notifies whichever listener was registered last.
 */
package com.obrerio.nyum.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obrerio.nyum.models.Pledge;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PreferenceManager {

    private static final String _NYUM_PREF = "nyum";
    private static final String _NYUM_LOGIN = "login";
    private static final String _ANONYMOUS_UID = "anonymousUID";
    private static final String _NYUM_INFO = "info";
    private static final String _NYUM_ECO = "eco";
    private static final String _NYUM_SCHOOLS = "schools";
    private static final String _NYUM_PRODUCTS = "products";
    private static final String _PRODUCTS_FAV = "productsFav";
    private static final String _NYUM_DONATE = "donate";
    private static final String _PLEDGES = "pledges";
    private static final String _NYUM_INFO_DATA = "info_data";
    private static final String _NYUM_ECO_DATA = "eco_data";
    private static final String _NYUM_SCHOOLS_DATA = "schools_data";
    private static final String _NYUM_PRODUCTS_DATA = "products_data";
    private static final String _NYUM_DONATE_DATA = "donate_data";
    private static final String _NOTIF_READ = "read";
    private static final String _NOTIF_ARCHIVE = "archive";
    private static final String _NOTIF_DELETE = "delete";
    private static final String _FIRST_TIME = "firstTime";
    private static final String _NYUM_QUIZ = "quiz";
    private static final String _NYUM_MEMORY = "memory";
    private static final String _NYUM_MEMORY_DATA = "memory_data";
    private static final String _MAINTENANCE = "maintenance";

    /**
     * Kept only as passed in; all reads and writes go through the preferences and editor created
     * from it.
     */
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * One editor per instance serves every write; each write is followed by commit(), which stores
     * synchronously before the method returns.
     */
    private SharedPreferences.Editor editor;
    /**
     * Static, so it is shared by all instances: registering through one instance replaces the
     * listener seen by every other.
     */
    private static MaintenanceModeListener maintenanceModeListener;

    public interface MaintenanceModeListener {
        void onChange(boolean onOrOff);
    }

    public PreferenceManager(Context context) {
        this.context = context;
        // Every instance opens the same "prod_nyum" file, so separate instances see each other's
        // committed values.
        sharedPreferences = context.getSharedPreferences("prod_nyum", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Only a stored 0 counts as anonymous; the default -1, which logout also writes, and any other
     * value give false.
     */
    public boolean isLoggedInAnonymously() {
        return sharedPreferences.getInt(_NYUM_LOGIN, -1) == 0;
    }

    /**
     * Same write pattern as the other setters: remove and commit, then put the new value and
     * commit.
     */
    public void setLogin(int login) {
        editor.remove(_NYUM_LOGIN);
        editor.commit();
        editor.putInt(_NYUM_LOGIN, login);
        editor.commit();
    }

    public String getUID() {
        return sharedPreferences.getString(_ANONYMOUS_UID, null);
    }

    public void setUID(String uid) {
        editor.remove(_ANONYMOUS_UID);
        editor.commit();
        editor.putString(_ANONYMOUS_UID, uid);
        editor.commit();
    }

    public String getInfo() {
        return sharedPreferences.getString(_NYUM_INFO, null);
    }

    public void setInfo(String info) {
        editor.remove(_NYUM_INFO);
        editor.commit();
        editor.putString(_NYUM_INFO, info);
        editor.commit();
    }

    /**
     * Returns whether the cached info should be refreshed, recording the incoming data as it goes.
     * Same data as stored: true only if the info value is null or empty. Different data, or none
     * stored yet: stores it and returns true. Example: stored "A", incoming "A", getInfo() "x"
     * gives false; incoming "B" stores "B" and gives true.
     */
    public boolean shouldUpdateInfo(String info) {
        String storedInfo = sharedPreferences.getString(_NYUM_INFO_DATA, null);
        if (storedInfo != null && storedInfo.equals(info)) {
            return (TextUtils.isEmpty(getInfo())) ? true : false;
        }

        editor.remove(_NYUM_INFO_DATA);
        editor.commit();
        editor.putString(_NYUM_INFO_DATA, info);
        editor.commit();
        return true;
    }

    public String getEco() {
        return sharedPreferences.getString(_NYUM_ECO, null);
    }

    public void setEco(String eco) {
        editor.remove(_NYUM_ECO);
        editor.commit();
        editor.putString(_NYUM_ECO, eco);
        editor.commit();
    }

    /**
     * Same compare-and-record rule as shouldUpdateInfo, over the eco keys.
     */
    public boolean shouldUpdateEco(String eco) {
        String storedEco = sharedPreferences.getString(_NYUM_ECO_DATA, null);
        if (storedEco != null && storedEco.equals(eco)) {
            return (TextUtils.isEmpty(getEco())) ? true : false;
        }

        editor.remove(_NYUM_ECO_DATA);
        editor.commit();
        editor.putString(_NYUM_ECO_DATA, eco);
        editor.commit();
        return true;
    }

    public String getSchools() {
        return sharedPreferences.getString(_NYUM_SCHOOLS, null);
    }

    public void setSchools(String schools) {
        editor.remove(_NYUM_SCHOOLS);
        editor.commit();
        editor.putString(_NYUM_SCHOOLS, schools);
        editor.commit();
    }

    /**
     * Same compare-and-record rule as shouldUpdateInfo, over the schools keys.
     */
    public boolean shouldUpdateSchools(String schools) {
        String storedSchools = sharedPreferences.getString(_NYUM_SCHOOLS_DATA, null);
        if (storedSchools != null && storedSchools.equals(schools)) {
            return (TextUtils.isEmpty(getSchools())) ? true : false;
        }

        editor.remove(_NYUM_SCHOOLS_DATA);
        editor.commit();
        editor.putString(_NYUM_SCHOOLS_DATA, schools);
        editor.commit();
        return true;
    }

    public String getProducts() {
        return sharedPreferences.getString(_NYUM_PRODUCTS, null);
    }

    public void setProducts(String products) {
        editor.remove(_NYUM_PRODUCTS);
        editor.commit();
        editor.putString(_NYUM_PRODUCTS, products);
        editor.commit();
    }

    /**
     * Same compare-and-record rule as shouldUpdateInfo, over the products keys.
     */
    public boolean shouldUpdateProducts(String products) {
        String storedProducts = sharedPreferences.getString(_NYUM_PRODUCTS_DATA, null);
        if (storedProducts != null && storedProducts.equals(products)) {
            return (TextUtils.isEmpty(getProducts())) ? true : false;
        }

        editor.remove(_NYUM_PRODUCTS_DATA);
        editor.commit();
        editor.putString(_NYUM_PRODUCTS_DATA, products);
        editor.commit();
        return true;
    }

    /**
     * Ids are kept as decimal strings in a set, so adding an id already present leaves one entry.
     */
    public void addProductToFavourites(int product) {
        Set<String> strings = sharedPreferences.getStringSet(_PRODUCTS_FAV, new HashSet<String>());
        strings.add(String.valueOf(product));

        editor.remove(_PRODUCTS_FAV);
        editor.commit();
        editor.putStringSet(_PRODUCTS_FAV, strings);
        editor.commit();
    }

    /**
     * Rebuilds the set from every id that differs from the given one and writes it back; an entry
     * that is not a decimal integer makes Integer.parseInt throw.
     */
    public void removeProductFromFavourites(int product) {
        Set<String> strings = sharedPreferences.getStringSet(_PRODUCTS_FAV, new HashSet<String>());
        Set<String> productIds = new HashSet<>();

        for (String s : strings) {
            if (Integer.parseInt(s) != product) {
                productIds.add(s);
            }
        }

        editor.remove(_PRODUCTS_FAV);
        editor.commit();
        editor.putStringSet(_PRODUCTS_FAV, productIds);
        editor.commit();
    }

    /**
     * Linear scan comparing parsed ids; an empty or missing set gives false.
     */
    public boolean isProductInFavourites(int product) {
        Set<String> strings = sharedPreferences.getStringSet(_PRODUCTS_FAV, new HashSet<String>());
        for (String s : strings) {
            if (Integer.parseInt(s) == product) {
                return true;
            }
        }
        return false;
    }

    public String getDonate() {
        return sharedPreferences.getString(_NYUM_DONATE, null);
    }

    public void setDonate(String donate) {
        editor.remove(_NYUM_DONATE);
        editor.commit();
        editor.putString(_NYUM_DONATE, donate);
        editor.commit();
    }

    /**
     * Same compare-and-record rule as shouldUpdateInfo, over the donate keys.
     */
    public boolean shouldUpdateDonate(String donate) {
        String storedDonate = sharedPreferences.getString(_NYUM_DONATE_DATA, null);
        if (storedDonate != null && storedDonate.equals(donate)) {
            return (TextUtils.isEmpty(getDonate())) ? true : false;
        }

        editor.remove(_NYUM_DONATE_DATA);
        editor.commit();
        editor.putString(_NYUM_DONATE_DATA, donate);
        editor.commit();
        return true;
    }

    /**
     * Each pledge is stored as a string, which getPledges reads back as JSON; identical strings
     * collapse into one entry.
     */
    public void addPledge(String pledge) {
        Set<String> strings = sharedPreferences.getStringSet(_PLEDGES, new HashSet<String>());
        strings.add(String.valueOf(pledge));

        editor.remove(_PLEDGES);
        editor.commit();
        editor.putStringSet(_PLEDGES, strings);
        editor.commit();
    }

    /**
     * Each stored string is parsed with Gson into a Pledge; the list follows the set's iteration
     * order, not the order the pledges were added.
     */
    public ArrayList<Pledge> getPledges() {
        Gson gson = new Gson();
        Set<String> strings = sharedPreferences.getStringSet(_PLEDGES, new HashSet<String>());
        ArrayList<Pledge> pledges = new ArrayList<>();
        for (String s : strings) {
            Pledge pledge = gson.fromJson(s, Pledge.class);
            pledges.add(pledge);
        }
        return pledges;
    }

    /**
     * Marks a notification id as read; read, archive and delete each keep a separate string set of
     * ids.
     */
    public void read(int id) {
        Set<String> strings = sharedPreferences.getStringSet(_NOTIF_READ, new HashSet<String>());
        strings.add(String.valueOf(id));

        editor.remove(_NOTIF_READ);
        editor.commit();
        editor.putStringSet(_NOTIF_READ, strings);
        editor.commit();
    }

    public void archive(int id) {
        Set<String> strings = sharedPreferences.getStringSet(_NOTIF_ARCHIVE, new HashSet<String>());
        strings.add(String.valueOf(id));

        editor.remove(_NOTIF_ARCHIVE);
        editor.commit();
        editor.putStringSet(_NOTIF_ARCHIVE, strings);
        editor.commit();
    }

    /**
     * Rebuilds the archive set without the given id; an id not present leaves the set unchanged.
     */
    public void unarchive(int id) {
        Set<String> strings = sharedPreferences.getStringSet(_NOTIF_ARCHIVE, new HashSet<String>());
        Set<String> ids = new HashSet<>();
        String s_id = String.valueOf(id);

        for (String s : strings) {
            if (!s.equals(s_id)) {
                ids.add(s);
            }
        }

        editor.remove(_NOTIF_ARCHIVE);
        editor.commit();
        editor.putStringSet(_NOTIF_ARCHIVE, ids);
        editor.commit();
    }

    public void delete(int id) {
        Set<String> strings = sharedPreferences.getStringSet(_NOTIF_DELETE, new HashSet<String>());
        strings.add(String.valueOf(id));

        editor.remove(_NOTIF_DELETE);
        editor.commit();
        editor.putStringSet(_NOTIF_DELETE, strings);
        editor.commit();
    }

    /**
     * Scans the read set for the id's decimal string; no stored set gives false.
     */
    public boolean isRead(int id) {
        boolean exists = false;
        Set<String> strings = sharedPreferences.getStringSet(_NOTIF_READ, new HashSet<String>());
        String s = String.valueOf(id);

        for (String item : strings) {
            if (item.equals(s)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Same scan as isRead over the archive set.
     */
    public boolean isArchive(int id) {
        boolean exists = false;
        Set<String> strings = sharedPreferences.getStringSet(_NOTIF_ARCHIVE, new HashSet<String>());
        String s = String.valueOf(id);

        for (String item : strings) {
            if (item.equals(s)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Same scan as isRead over the delete set.
     */
    public boolean isDeleted(int id) {
        boolean exists = false;
        Set<String> strings = sharedPreferences.getStringSet(_NOTIF_DELETE, new HashSet<String>());
        String s = String.valueOf(id);

        for (String item : strings) {
            if (item.equals(s)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * True only on the first call ever made against this file: the default is true and the first
     * call stores false before returning.
     */
    public boolean isFirstTime() {
        boolean firstTime = sharedPreferences.getBoolean(_FIRST_TIME, true);

        if (firstTime) {
            editor.putBoolean(_FIRST_TIME, false);
            editor.commit();
        }

        return firstTime;
    }

    public String getQuiz() {
        return sharedPreferences.getString(_NYUM_QUIZ, null);
    }

    public void setQuiz(String quiz) {
        editor.remove(_NYUM_QUIZ);
        editor.commit();
        editor.putString(_NYUM_QUIZ, quiz);
        editor.commit();
    }

    public String getMemory() {
        return sharedPreferences.getString(_NYUM_MEMORY, null);
    }

    public void setMemory(String memory) {
        editor.remove(_NYUM_MEMORY);
        editor.commit();
        editor.putString(_NYUM_MEMORY, memory);
        editor.commit();
    }

    /**
     * Same compare-and-record rule as shouldUpdateInfo, over the memory keys.
     */
    public boolean shouldUpdateMemoryGame(String memory) {
        String data = sharedPreferences.getString(_NYUM_MEMORY_DATA, null);
        if (data != null && data.equals(memory)) {
            return (TextUtils.isEmpty(getMemory())) ? true : false;
        }

        editor.remove(_NYUM_MEMORY_DATA);
        editor.commit();
        editor.putString(_NYUM_MEMORY_DATA, memory);
        editor.commit();
        return true;
    }

    /**
     * Registers the listener statically and calls it at once with the stored flag, false if none
     * was ever set; later setMaintenanceMode calls reach it until it is unregistered.
     */
    public void getMaintenanceMode(MaintenanceModeListener listener) {
        PreferenceManager.maintenanceModeListener = listener;
        maintenanceModeListener.onChange(sharedPreferences.getBoolean(_MAINTENANCE, false));
    }

    /**
     * Clears the shared listener for all instances, not only this one.
     */
    public void unregisterMaintenanceModeListener() {
        maintenanceModeListener = null;
    }

    /**
     * Only 1 turns maintenance on; any other value turns it off. The stored value is read back and
     * passed to the registered listener, if any.
     */
    public void setMaintenanceMode(int mode) {
        editor.remove(_MAINTENANCE);
        editor.commit();
        editor.putBoolean(_MAINTENANCE, (mode == 1) ? true : false);
        editor.commit();

        if (maintenanceModeListener != null) {
            maintenanceModeListener.onChange(sharedPreferences.getBoolean(_MAINTENANCE, false));
        }
    }
}
