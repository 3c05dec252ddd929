/*
 * Declares a single callback that receives a string and an int position, for implementers to act
 * on.
 */
package com.garlerex.navDrawer.Utils;

public interface ChangeDrawerFragments {
    public void changeFragment(String str, int position);

}
