/*
 * Holds one sport entry's name, image location and premium flag, all fixed in the constructor and
 * read back through getters.
 */
package com.solnetor.item;

public class ItemSport {

    private final String sportName;
    private final String sportImage;
    private final boolean premium;

    public ItemSport(String sportName, String sportImage, boolean premium) {
        this.sportName = sportName;
        this.sportImage = sportImage;
        this.premium = premium;
    }

    public String getSportName() {
        return sportName;
    }

    public String getSportImage() {
        return sportImage;
    }

    public boolean isPremium() {
        return premium;
    }
}
