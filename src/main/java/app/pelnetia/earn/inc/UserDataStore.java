/*
 * Persists the user's profile and payout fields as key/value pairs in a private SharedPreferences
 * file named "userData", one key per field. Setters write through saveString or saveBoolean, which
 * commit synchronously. A value is therefore on disk when the setter returns, and any new instance
 * sees it. Getters return "" for a missing string and false for a missing flag, so an unset field
 * reads the same as an empty one.
 */
package app.pelnetia.earn.inc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The UserDataStore class is there to save, retrieve or modify the data saved in the data store.
 */
public class UserDataStore {

  /**
   * Opened once in the constructor; every read and write goes through this one handle.
   */
  private SharedPreferences prefs;
  private Context context;


  public UserDataStore(Context appContext) {
    this.context = appContext;
    // The file name and mode decide where data lives; changing either loses access to values
    // already saved.
    prefs = this.context.getSharedPreferences("userData", Context.MODE_PRIVATE);
  }

  private void saveString(String key, String value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putString(key, value);
    // commit blocks the calling thread until the write finishes, and its boolean result is
    // ignored.
    editor.commit();
  }

  private SharedPreferences.Editor getEditor() {
    return prefs.edit();
  }

  public void setAccountNo(String accountNo) {
    saveString("accountNo", accountNo);
  }

  public void setAvatar(String avatar) {
    saveString("avatar", avatar);
  }

  public void setBank(String bank) {
    saveString("bank", bank);
  }

  public void setBranch(String branch) {
    saveString("branch", branch);
  }

  public void setCountry(String country) {
    saveString("country", country);
  }

  public void setDob(String dob) {
    saveString("dob", dob);
  }

  public void setEmail(String email) {
    saveString("email", email);
  }

  public void setGender(String gender) {
    saveString("gender", gender);
  }

  public void setIfsc(String ifsc) {
    saveString("ifsc", ifsc);
  }

  public void setName(String name) {
    saveString("name", name);
  }

  public void setPan(String pan) {
    saveString("pan", pan);
  }

  public void setPayee(String payee) {
    saveString("payee", payee);
  }

  public void setPaytm(String paytm) {
    saveString("paytm", paytm);
  }

  public void setPhone(String phone) {
    saveString("phone", phone);
  }

  public void setProfession(String profession) {
    saveString("profession", profession);
  }

  public void setReferralUrl(String referralUrl) {
    saveString("referralUrl", referralUrl);
  }

  public void setSponsor(String sponsor) {
    saveString("sponsor", sponsor);
  }

  public void setSponsorBonus(String sponsorBonus) {
    // This key is "sponsor_bonus", not camelCase like the others; getSponsorBonus reads the same
    // string, so both must change together.
    saveString("sponsor_bonus", sponsorBonus);
  }

  public void setUsername(String username) {
    saveString("username", username);
  }

  public String getUsername() {
    return prefs.getString("username", "");
  }

  public void setProfileCompleted(Boolean profileCompleted) {
    // The Boolean is unboxed when passed to saveBoolean, so null throws.
    saveBoolean("profileCompleted", profileCompleted);
  }

  public String getBank() {
    return prefs.getString("bank", "");
  }

  public String getBranch() {
    return prefs.getString("branch", "");
  }

  public String getCountry() {
    return prefs.getString("country", "");
  }

  public String getDob() {
    return prefs.getString("dob", "");
  }

  public String getEmail() {
    return prefs.getString("email", "");
  }

  public String getGender() {
    return prefs.getString("gender", "");
  }

  public String getIfsc() {
    return prefs.getString("ifsc", "");
  }

  public boolean getInviteFriends() {
    return prefs.getBoolean("inviteFriends", false);
  }

  public String getName() {
    return prefs.getString("name", "");
  }

  public String getPayee() {
    return prefs.getString("payee", "");
  }

  public String getPaytm() {
    return prefs.getString("paytm", "");
  }

  public String getPhone() {
    return prefs.getString("phone", "");
  }

  public String getProfession() {
    return prefs.getString("profession", "");
  }

  /**
   * Reads false until setProfileCompleted has stored a value.
   */
  public boolean getProfileCompleted() {
    return prefs.getBoolean("profileCompleted", false);
  }

  public String getReferralUrl() {
    return prefs.getString("referralUrl", "");
  }

  public String getSponsor() {
    return prefs.getString("sponsor", "");
  }

  public String getSponsorBonus() {
    return prefs.getString("sponsor_bonus", "");
  }

  public boolean getUseFirebaseMobileVerification() {
    return prefs.getBoolean("useFirebaseMobileVerification", false);
  }

  public String getAvatar() {
    return prefs.getString("avatar", "");
  }

  /**
   * Commits synchronously on the calling thread, the same as saveString.
   */
  private void saveBoolean(String key, boolean value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putBoolean(key, value);
    editor.commit();
  }

  public void setAadhaar(String aadhaar) {
    saveString("aadhaar", aadhaar);
  }

  public void setInviteFriends(Boolean inviteFriends) {
    // A null argument throws on unboxing, as in setProfileCompleted.
    saveBoolean("inviteFriends", inviteFriends);
  }

  public void setUseFirebaseMobileVerification(boolean useFirebaseMobileVerification) {
    saveBoolean("useFirebaseMobileVerification", useFirebaseMobileVerification);
  }

  public String getAccountNo() {
    return prefs.getString("accountNo", "");
  }



}
