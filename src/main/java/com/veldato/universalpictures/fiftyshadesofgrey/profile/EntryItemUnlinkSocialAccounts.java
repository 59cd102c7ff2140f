package com.veldato.universalpictures.fiftyshadesofgrey.profile;

/**
 * A clickable row of the unlink list; index is its position when it was added.
 */
public class EntryItemUnlinkSocialAccounts implements ItemUnlinkSocialAccounts {

    public String title;
    public int index;

    public EntryItemUnlinkSocialAccounts(String title, int index) {
        this.title = title;
        this.index = index;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
}
