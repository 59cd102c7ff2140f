/*
 * Header row of the unlink list. It holds a changeable title, and returning true from isSection
 * makes the adapter disable the row and show it in bold.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

/**
 * A header row of the unlink list.
 */
public class SectionItemUnlinkSocialAccounts implements ItemUnlinkSocialAccounts {

    private String title;

    public SectionItemUnlinkSocialAccounts(String title) {
        this.title = title;
    }

    @Override
    public boolean isSection() {
        return true;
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
