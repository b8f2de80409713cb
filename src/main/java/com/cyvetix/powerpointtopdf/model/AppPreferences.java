/*
 * Keeps the app's scalar settings and flags in the default SharedPreferences, and passes every
 * ConversionJob and file call straight to a DocumentStore obtained in the constructor. Each
 * preference method reopens the default preferences through the held context and uses a fixed
 * string key. The getter's second argument is the value returned when nothing has been stored
 * under that key. Because the values live in the shared preferences file rather than in fields,
 * separate instances read the same data, such as the ones PdfCreationTask creates.
 */
package com.cyvetix.powerpointtopdf.model;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

public class AppPreferences {

    /**
     * Used for every preferences lookup, so it must stay valid for as long as this object is used.
     */
    private Context context;
    /**
     * Fetched once at construction; every record, list and queue method below delegates to it
     * without adding logic of its own.
     */
    private DocumentStore store;

    public AppPreferences(Context context) {
        this.context = context;
        this.store = DocumentStore.getInstance(context);
    }

    public String getStoreOsVersion() {
        // Returns an empty string, not null, until setStoreOsVersion has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_os_version", "");
    }

    public void setStoreOsVersion(String storeOsVersion) {
        // apply updates the in-memory preferences at once and writes to disk later, so a getter
        // called right after this in the same process already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_os_version", storeOsVersion).apply();
    }

    public boolean isPlayServicesAvailable() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("play_services_available", false);
    }

    public void setPlayServicesAvailable(boolean isPlayServicesAvailable) {
        // commit, unlike apply, writes to disk before returning, so this setter and the other
        // commit-based ones block the calling thread for that write but leave the value persisted
        // when the call ends.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("play_services_available", isPlayServicesAvailable).commit();
    }

    public String getReviewDescription() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("review_description", "");
    }

    public void setReviewDescription(String reviewDescription) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("review_description", reviewDescription).apply();
    }

    public int getReviewStars() {
        // Returns 0 when no star count has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("review_stars",0);
    }

    public void setReviewStars(int stars) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("review_stars",stars).apply();
    }

    public boolean isShowRateAppDialog() {
        // Defaults to true, so the flag reads as set on a fresh install until it is cleared.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_rate_app_dialog", true);
    }

    public void setShowRateAppDialog(boolean isShowRateAppDialog) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_rate_app_dialog", isShowRateAppDialog).apply();
    }

    public boolean isSortByName() {
        // Defaults to true, so name ordering applies until the user changes it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sort_by_name", true);
    }

    public void setSortByName(boolean sortByName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sort_by_name", sortByName).apply();
    }

    public boolean isUserSubscribed() {
        // Reads the same key as hasSubscription, so the two always return the same value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_subscribed", false);
    }

    public void setUserSubscribed(boolean isUserSubscribed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_subscribed", isUserSubscribed).commit();
    }

    public String getStoreUserDeviceModel() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_user_device_model", "");
    }

    public void setStoreUserDeviceModel(String storeUserDeviceModel) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_user_device_model", storeUserDeviceModel).apply();
    }

    public void setBusinessExtensionShowed(boolean isBusinessExtensionShowed) {
        // The key string here must match the one in isBusinessExtensionShowed exactly as spelled;
        // changing only one would make the getter always return its default false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("business_extenstion_showed", isBusinessExtensionShowed).commit();
    }

    public void saveFileList(ArrayList<ConversionJob> localFileList) {
        // The list goes to the store as given; what is replaced or merged is decided there.
        store.saveFileList(localFileList);
    }

    public void deleteFile(ConversionJob file) {
        store.deleteFile(file);
    }

    public void updateFileStatus(ConversionJob recordFile) {
        store.updateFileStatus(recordFile);
    }

    public void saveFileRecord(ConversionJob recordFile) {
        store.saveFileRecord(recordFile);
    }

    public void removeFileRecord(ConversionJob recordFile) {
        store.removeFileRecord(recordFile);
    }

    public void updateFileRecord(ConversionJob recordFile) {
        store.updateFileRecord(recordFile);
    }

    public ArrayList<ConversionJob> getFileRecordList() {
        // Returns whatever list the store builds; this class keeps no cached copy.
        return store.getFileRecordList();
    }

    public ArrayList<ConversionJob> getProcessedFiles(){
        return store.getProcessedFiles();
    }

    public void updateFilePath(ConversionJob recordFile, String recordId) {
        // The record id is passed separately from the record; PdfCreationTask passes the record's
        // own getRecordId().
        store.updateFilePath(recordFile, recordId);
    }

    public void setFileNameAndPath(ConversionJob recordFile, String fileToBeConverted) {
        store.setFileNameAndPath(recordFile, fileToBeConverted);
    }

    public void updateFileValue(ConversionJob recordFile, String fileToBeConverted) {
        store.updateFileValue(recordFile, fileToBeConverted);
    }

    public void setAddJobId(boolean addJobId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("add_job_id", addJobId).apply();
    }

    public void addFile(ConversionJob recordFile) {
        store.addFile(recordFile);
    }

    public void setFileOpened(boolean fileOpened) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_opened", fileOpened).commit();
    }

    public void removeFileEntry(ConversionJob recordFile) {
        store.removeFileEntry(recordFile);
    }

    public boolean isFileInProcess() {
        // The key must be spelled identically here and in setFileInProcess, so the two change
        // together.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("file_in_proccess", false);
    }

    public void setFileInProcess(boolean fileInProcess) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_in_proccess", fileInProcess).commit();
    }

    public boolean isFileCanceled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("file_canceled", false);
    }

    public void setFileCanceled(boolean fileCanceled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_canceled", fileCanceled).commit();
    }

    public ArrayList<ConversionJob> getFinishedFiles() {
        return store.getFinishedFiles();
    }

    public ArrayList<ConversionJob> getFailedFiles() {
        return store.getFailedFiles();
    }

    public ArrayList<ConversionJob> getPendingFiles() {
        // The finished, failed, pending and running lists are each selected by the store, not
        // here.
        return store.getPendingFiles();
    }

    public ArrayList<ConversionJob> getRunningFiles() {
        return store.getRunningFiles();
    }

    public boolean isGetFilesFromDirectory() {
        // Defaults to true until a value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("get_files_from_directory", true);
    }

    public void setGetFilesFromDirectory(boolean getFilesFromDirectory) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("get_files_from_directory", getFilesFromDirectory).apply();
    }

    public void setNetworkNotificationShown(boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("network_notification_shown", shown).apply();
    }

    public String getInstanceId() {
        // The default comes from FileUtils.createInstanceId and is evaluated on every call but
        // never written back, so the id is fixed only after setInstanceId stores one.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("instance_id", FileUtils.createInstanceId());
    }

    public void setInstanceId(String instanceId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("instance_id", instanceId).apply();
    }

    public String getStoreIpAddress() {
        // Falls back to a built-in address string when nothing has been stored under this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_ip_address_ml", "203.0.113.10");
    }

    public void setStoreIpAddress(String currentIp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_ip_address_ml", currentIp).apply();
    }

    public void setConfigurationSuccessful(boolean isConfigurationSuccessful) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_configuration_successful", isConfigurationSuccessful).apply();
    }

    public void setShowLaterNewVersionsDialog(boolean isSet) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_later_new_versions_available_dialog", isSet).commit();
    }

    public String getStoreLifetimeVersion() {
        // Stored and returned as a string with default "10"; callers that compare versions must
        // parse it themselves.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_lifetime_version_ml", "10");
    }

    public void setStoreLifetimeVersion(String storeLifetimeVersion) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_lifetime_version_ml", storeLifetimeVersion).apply();
    }

    public int getCounterRateUsDialog() {
        // Starts at 7 when no count has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("counter_rate_us_dialog", 7);
    }

    public void setCounterRateUsDialog(int counterRateUsDialog) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter_rate_us_dialog", counterRateUsDialog).apply();
    }

    public boolean hasSubscription() {
        // Reads "user_subscribed", the key setUserSubscribed writes; there is no separate
        // subscription key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_subscribed", false);
    }

    public void setAllConversionsPurchase(boolean allConversionsPurchase) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("all_conversions_purchase", allConversionsPurchase).commit();
    }

    public int getCounterNewVersionsDialog() {
        // Starts at 0; setCounterNewVersionsDialog stores it with commit.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("counter_new_versions_available_dialog", 0);
    }

    public void setCounterNewVersionsDialog(int counterNewVersionsDialog) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter_new_versions_available_dialog", counterNewVersionsDialog).commit();
    }

    public boolean isInstanceIdStored() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("instance_id_stored", false);
    }

    public void setInstanceIdStored(boolean isInstanceIdStored) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("instance_id_stored", isInstanceIdStored).apply();
    }

    public String getPushToken() {
        // Unlike the other string getters this defaults to null, so callers must handle a missing
        // token.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("f_token", null);
    }

    public void setPushToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("f_token", token).apply();
    }

    public void storeFileCopy(File file, String absolutePath) {
        store.storeFileCopy(file, absolutePath);
    }

    public void updateFile(ConversionJob file) {
        store.updateFile(file);
    }

    public void removeFileFromQueue(ConversionJob file) {
        store.removeFileFromQueue(file);
    }

    public void setGetConfigurationForMl(boolean isCalledGetConfigurationForMl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("get_configuration_for_ml", isCalledGetConfigurationForMl).apply();
    }

    public boolean isGetConfigurationForMl() {
        // Defaults to true, so the flag reads as set until setGetConfigurationForMl(false) is
        // called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("get_configuration_for_ml", true);
    }

    public String getStoreCurrency() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_currency", "");
    }

    public void setStoreCurrency(String storeCurrency) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_currency", storeCurrency).apply();
    }


    public boolean isFileOpened() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("file_opened", false);
    }

    /**
     * Defaults to false until setConfigurationSuccessful(true) is stored.
     */
    public boolean isConfigurationSuccessful() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_configuration_successful", false);
    }

    public boolean isShowLaterNewVersionsAvailableDialog() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_later_new_versions_available_dialog", false);
    }

    public boolean isAddJobId() {
        // Defaults to true until setAddJobId stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("add_job_id", true);
    }

    public boolean isAllConversionsPurchase() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("all_conversions_purchase", false);
    }

    public boolean isBusinessExtensionShowed() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("business_extenstion_showed", false);
    }

    public String getStoreExtensionVersion() {
        // Has the same string default "10" as getStoreLifetimeVersion, but under its own key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_extension_version_ml", "10");
    }

    public void setStoreExtensionVersion(String storeExtensionVersion) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_extension_version_ml", storeExtensionVersion).apply();
    }

    public String getStoreOfferType() {
        // Defaults to the string "1".
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_offer_type_ml", "1");
    }

    public void setStoreOfferType(String storeOfferType) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_offer_type_ml", storeOfferType).apply();
    }

    public void moveFileToHistory(ConversionJob recordFile) {
        // Moving a record between lists is done entirely by the store; this only forwards it.
        store.moveFileToHistory(recordFile);
    }

    public void moveFileToRecent(ConversionJob recordFile) {
        store.moveFileToRecent(recordFile);
    }

    public void deleteFileRecord(ConversionJob recordFile) {
        store.deleteFileRecord(recordFile);
    }
}
