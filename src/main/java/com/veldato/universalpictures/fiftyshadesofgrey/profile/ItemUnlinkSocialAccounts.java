/*
 * Declares the contract for list entries that either head a section or carry an editable title.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

public interface ItemUnlinkSocialAccounts {
    public boolean isSection();
    public String getTitle();
    public void setTitle(String title);
}
