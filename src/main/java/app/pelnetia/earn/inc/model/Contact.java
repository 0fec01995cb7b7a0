/*
 * Holds a contact's id, name, phone and a selection flag. The setters normalise input as it
 * arrives: the name is cut at its first comma, and spaces are removed from the phone.
 */
package app.pelnetia.earn.inc.model;

public class Contact {
  private int id;
  private String name;
  private String phone;
  private boolean selected;

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public String getName() {
    return name;
  }

  public String getPhone() {
    return phone;
  }

  public boolean isSelected() {
    return selected;
  }

  public Contact(String name, String phone){
    setName(name);
    setPhone(phone);
    // A contact built from a name and phone starts selected. The no-argument constructor leaves
    // selected false and the strings null.
    selected = true;
  }

  public Contact() {
  }

  public int getId() {
    return id;
  }

  public void setPhone(String phone) {
    // Only plain spaces are removed, so "+1 555 0100" becomes "+15550100". A null phone throws
    // NullPointerException here.
    phone = phone.replace(" ", "");
    this.phone = phone;
  }

  public void setName(String name) {
    // Keeps the text before the first comma, so "Doe, John" becomes "Doe", and a name without a
    // comma stays whole. A name made only of commas splits to an empty array, so index 0 throws.
    name = name.split(",")[0];
    this.name = name;
  }
}
